package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Told by the phone state listener that cells changed; the editor reads them again.
 */
final class CellUpdateHandler extends Handler {

	final StateEdit editor;

	CellUpdateHandler(StateEdit editor) {
		this.editor = editor;
	}

	@Override
	public final void handleMessage(Message msg) {
		editor.updateCells();
	}
}
