/*
 * On dismissal, shows the view again only when EventEdit.shouldShow accepts the dialog's current
 * selection. The editor's activeDialog reference is always cleared, whether or not the view is
 * shown.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

final class EventEditDismissListener implements DialogInterface.OnDismissListener {
	final EventEdit editor;
	final EventSelectDialog host;
	final View view;

	EventEditDismissListener(EventEdit editor, EventSelectDialog host, View view) {
		this.editor = editor;
		this.host = host;
		this.view = view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		int code = this.host.getSelection();
		if (EventEdit.shouldShow(this.editor, code)) {
			this.view.setVisibility(View.VISIBLE);
		}
		this.editor.activeDialog = null;
	}
}
