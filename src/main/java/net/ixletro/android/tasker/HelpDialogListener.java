package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Takes the notification icon picked in HookDialog into Settings: shown at once, saved with the
 * other settings.
 */
final class HelpDialogListener extends Handler
{
	final Settings settings;

	HelpDialogListener(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.what == 0) {
			settings.customNotification = msg.getData().getString("text");
			settings.notIconView.setImageResource(settings.getResources().getIdentifier(settings.customNotification, "drawable", settings.getPackageName()));
			Settings.addMonitorChangeFlag(0);
			settings.checkTransparentIcon();
		}
	}
}
