package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives phone state changes and hands them on to MonitorService, where they become the phone
 * idle, offhook and ringing events (4, 2, 6).
 */
public class ReceiverStaticPhoneState extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MonitorService.dispatchIntent(context, intent, -1);
	}
}
