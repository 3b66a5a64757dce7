/*
 * Choice listener that writes a popup's chosen integer values, formatted as text, into an edit
 * field. A cancelled popup leaves the field unchanged.
 */
package net.ixletro.android.tasker;

import android.widget.EditText;

final class EditTextUpdater implements ChoiceListener {
	final ActionEdit owner;
	final EditText textField;

	EditTextUpdater (ActionEdit owner_, final EditText txt) {
		owner = owner_;
		textField = txt;
	}

	@Override public final void onChoice (AnchoredPopup sender) {
		if (!sender.isCancelled ()) {
			final int[] input = sender.getValues ();
			FileUtil.setEditText (textField, TextFormatter.format (input));
		}
	}
}
