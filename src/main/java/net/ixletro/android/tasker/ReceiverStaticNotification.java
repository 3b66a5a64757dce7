package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the click broadcast of a notification that the app posted and hands it on to
 * MonitorService, where it becomes the notification-click event (2000).
 */
public class ReceiverStaticNotification extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MonitorService.dispatchIntent(context, intent, -1);
	}
}
