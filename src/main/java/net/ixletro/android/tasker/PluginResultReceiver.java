/*
 * Takes the result of a broadcast sent for a plugin and passes its result code and result extras
 * to ExecuteService, together with the Task this receiver was created for.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PluginResultReceiver extends BroadcastReceiver {
	final ExecuteService service;
	final Task pluginHandler;

	PluginResultReceiver(ExecuteService service, Task pluginHandler) {
		super();
		this.service = service;
		this.pluginHandler = pluginHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TaskerLog.logInfo("E", "plugin handler, onReceive");
		// getResultExtras(true) supplies an empty Bundle when none was set, so the service gets a
		// Bundle rather than null.
		this.service.handlePluginFinish(this.getResultCode(), this.getResultExtras(true), this.pluginHandler);
	}
}
