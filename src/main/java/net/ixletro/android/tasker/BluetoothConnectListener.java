package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the bonded device name picked for a connection state into the pending field.
 */
final class BluetoothConnectListener extends Handler {

	final StateEdit editor;

	BluetoothConnectListener(StateEdit editor) {
		this.editor = editor;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1)
			FileUtil.setText(editor.editViews[editor.pendingIndex], msg.getData().getString("text"));
	}
}
