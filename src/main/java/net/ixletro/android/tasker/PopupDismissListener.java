package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

/**
 * When the state popup closes, the picked state (if any) is loaded and the content shown again.
 */
final class PopupDismissListener implements DialogInterface.OnDismissListener {

	final StateEdit editor;
	final View content;
	final SelectorPopup popup;

	PopupDismissListener(StateEdit editor, View content, SelectorPopup popup) {
		this.editor = editor;
		this.content = content;
		this.popup = popup;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if (editor.action != null || popup.getSelection() != -1) {
			editor.onStateSelected(popup.getSelection());
			content.setVisibility(View.VISIBLE);
		}
		editor.currentDialog = null;
	}
}
