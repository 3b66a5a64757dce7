package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

/**
 * Puts the task picked from Settings.chooseTask into its field and remembers it ("lTsk"), so the
 * next menu marks it.
 */
final class TaskChosenListener extends Handler
{
	final Settings settings;
	final EditText target;

	TaskChosenListener(Settings settings, EditText target)
	{
		this.settings = settings;
		this.target = target;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.what == 0) {
			target.setText(msg.getData().getString("text"));
			settings.prefs.edit().putInt("lTsk", msg.getData().getInt("id")).commit();
		}
	}
}
