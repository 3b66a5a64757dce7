package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the name picked from a StateEdit choice list (calendar location, title or calendar) into
 * the field of the pending argument.
 */
final class ArgChoiceListener extends Handler {

	final StateEdit editor;
	final int titleId;

	ArgChoiceListener(StateEdit editor, int titleId) {
		this.editor = editor;
		this.titleId = titleId;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1)
			FileUtil.setText(editor.editViews[editor.pendingIndex], msg.getData().getString("text"));
	}
}
