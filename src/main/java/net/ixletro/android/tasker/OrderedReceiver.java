package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of the ordered broadcast that fires a plugin: hands the result code and extras
 * that the plugin set to the task waiting on it (code 3 means the result comes later).
 */
final class OrderedReceiver extends BroadcastReceiver
{
	private final ExecuteService service;
	private final Task task;

	OrderedReceiver(ExecuteService service, Task task)
	{
		this.service = service;
		this.task = task;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		service.handlePluginFinish(getResultCode(), getResultExtras(true), task);
	}
}
