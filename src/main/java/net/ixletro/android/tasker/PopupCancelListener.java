package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

/**
 * Cancelling the state popup with no state yet leaves the editor; otherwise the content is shown
 * again.
 */
final class PopupCancelListener implements DialogInterface.OnCancelListener {

	final StateEdit editor;
	final View content;

	PopupCancelListener(StateEdit editor, View content) {
		this.editor = editor;
		this.content = content;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (editor.action == null)
			editor.finish();
		else
			content.setVisibility(View.VISIBLE);
	}
}
