package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Takes a picked Bluetooth device entry, "name" or "name\naddress", into the pending field: the
 * address for the address list (title 760), else the name.
 */
final class BluetoothChoiceListener extends Handler {

	final StateEdit editor;
	final int titleId;

	BluetoothChoiceListener(StateEdit editor, int titleId) {
		this.editor = editor;
		this.titleId = titleId;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			String [] parts = msg.getData().getString("text").split("\n");
			String value = (titleId == 760 && parts.length > 1) ? parts[1] : parts[0];
			FileUtil.setText(editor.editViews[editor.pendingIndex], value);
		}
	}
}
