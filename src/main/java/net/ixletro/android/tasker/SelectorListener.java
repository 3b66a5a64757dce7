package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the entry picked for an argument of StateEdit into that argument's field.
 */
final class SelectorListener extends Handler {

	final StateEdit editor;
	final int argNo;

	SelectorListener(StateEdit editor, int argNo) {
		this.editor = editor;
		this.argNo = argNo;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1)
			FileUtil.setText(editor.editViews[argNo], msg.getData().getString("text"));
	}
}
