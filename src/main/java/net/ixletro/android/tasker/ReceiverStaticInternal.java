package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app's own broadcasts: a notification button's task (WIDICKYUM), which is run, and
 * the sent report of an SMS (SMSEY), logged when sending failed.
 */
public class ReceiverStaticInternal extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("net.ixletro.android.tasker.WIDICKYUM".equals(action)) {
			if (intent.getExtras() != null)
				ExecuteService.queueIntent(context, new Intent(context, ExecuteService.class).putExtras(intent.getExtras()));
		}
		else if ("net.ixletro.android.tasker.SMSEY".equals(action)) {
			if (getResultCode() != Activity.RESULT_OK)
				TaskerLog.logWarn("R", "SMS to " + intent.getData() + " not sent, code " + getResultCode());
		}
	}
}
