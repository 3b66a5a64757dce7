package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the download service that the language download has ended: the settings screen drops
 * its progress and shows the download button as the new state asks.
 */
final class DownloadReceiver extends BroadcastReceiver {
	final Settings settings;

	DownloadReceiver(Settings settings) {
		this.settings = settings;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TaskerLog.logInfo("Settings", "download done: " + intent.getAction());
		settings.stopDownload();
		settings.updateLangDownloadButton();
	}
}
