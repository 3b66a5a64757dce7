/*
 * When the dialog is cancelled, the editor is finished if no event is pending; otherwise the given
 * view is shown again. In both cases the editor's activeDialog is cleared.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

final class EventEditCancelListener implements DialogInterface.OnCancelListener {
	final EventEdit editor;
	final View view;

	EventEditCancelListener(EventEdit editor, View view) {
		this.editor = editor;
		this.view = view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (this.editor.pendingEvent == null)
			this.editor.finish();
		else
			this.view.setVisibility(View.VISIBLE);

		this.editor.activeDialog = null;
	}
}
