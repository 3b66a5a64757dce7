package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Selects the source picked from the list (message 1, "index") in the element editor's source
 * spinner.
 */
final class SourcePickListener extends Handler
{
	final SceneEditElement edit;
	final int argNo;

	SourcePickListener(SceneEditElement edit, int i)
	{
		this.edit = edit;
		argNo = i;
	}

	@Override
	public final void handleMessage(Message message)
	{
		if (message.what == 1)
			edit.argSpinners[argNo].setSelection(message.getData().getInt("index"));
	}
}
