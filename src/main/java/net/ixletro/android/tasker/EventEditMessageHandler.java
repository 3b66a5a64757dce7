/*
 * Handles editor messages. A message whose what is 0 calls
 * MyAccessibilityService.enableAccessibility with the editor; any other value refreshes the
 * editor.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class EventEditMessageHandler extends Handler {
	final EventEdit editor;

	EventEditMessageHandler(EventEdit editor) {
		super();
		this.editor = editor;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0)
			MyAccessibilityService.enableAccessibility(this.editor);
		else
			this.editor.refresh();
	}
}
