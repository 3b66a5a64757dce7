package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ExecuteService's wait alarm and hands it to the service, which wakes its work thread.
 */
public class ReceiverStaticAlwaysOn extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("net.ixletro.android.tasker.WILLYUM".equals(intent.getAction()))
			ExecuteService.queueIntent(context, new Intent(context, ExecuteService.class).setAction(intent.getAction()));
	}
}
