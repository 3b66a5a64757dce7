package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

/**
 * Watches one device folder for entries that come and go (USB devices, storage) and has the
 * monitor read the attached USB classes again.
 */
final class PathObserver extends FileObserver {
	final String path;
	final Context context;

	PathObserver(String path, int mask, Context context) {
		super(path, mask);
		this.path = path;
		this.context = context;
	}

	@Override
	public void onEvent(int event, String name) {
		TaskerLog.logInfo("USBHandler", "path event " + event + ": " + path + "/" + name);
		MonitorService.dispatchIntent(context, new Intent(MonitorService.ACTION_USB_RESCAN), -1);
	}
}
