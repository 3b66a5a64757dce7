/*
 * Calls EventEdit.updateEditor with the arguments 1 and 1 when a message with what 0 arrives;
 * other messages are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class EventEditUpdateHandler extends Handler {
	final EventEdit editor;

	EventEditUpdateHandler(EventEdit editor) {
		super();
		this.editor = editor;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0)
			EventEdit.updateEditor(this.editor, 1, 1);
	}
}
