package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the cell of a picked entry ("label id ...") to the cell field, unless it is listed already.
 */
final class ContactChoiceListener extends Handler {

	final StateEdit editor;

	ContactChoiceListener(StateEdit editor) {
		this.editor = editor;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1) {
			String id = msg.getData().getString("text").split("\\s+")[1];
			String old = FileUtil.getText(editor.editViews[0]);
			List cells = new ArrayList();
			ProfileContext.parseValueList(old, cells);
			if (!cells.contains(id)) {
				FileUtil.setText(editor.editViews[0], old.length() == 0 ? id : old + "\n" + id);
				editor.readCellsFromField();
				editor.updateCellDisplay();
			}
		}
	}
}
