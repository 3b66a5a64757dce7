package net.ixletro.android.tasker;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Puts the SSID (title 1253) or the MAC address of the picked scan result into the pending field.
 */
final class WifiChoiceListener extends Handler {

	final StateEdit editor;
	final List results;
	final int titleId;

	WifiChoiceListener(StateEdit editor, List results, int titleId) {
		this.editor = editor;
		this.results = results;
		this.titleId = titleId;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			ScanResult result = (ScanResult) results.get(msg.getData().getInt("index"));
			FileUtil.setText(editor.editViews[editor.pendingIndex], titleId == 1253 ? result.SSID : result.BSSID);
		}
	}
}
