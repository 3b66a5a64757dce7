package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * The answer to the lock code warning: OK (what 0) saves again, now without the warning; any
 * other answer keeps the screen open.
 */
final class ConfirmSaveListener extends Handler
{
	final Settings settings;

	ConfirmSaveListener(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.what == 0) {
			Settings.setLockWarningShown(settings, true);
			settings.save();
		}
	}
}
