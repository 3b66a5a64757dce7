package net.ixletro.android.tasker;

import android.content.DialogInterface;

/**
 * Confirms saving a Bluetooth state whose device matches no bonded device.
 */
final class BluetoothRetryListener implements DialogInterface.OnClickListener {

	final StateEdit editor;

	BluetoothRetryListener(StateEdit editor) {
		this.editor = editor;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.returnResult();
	}
}
