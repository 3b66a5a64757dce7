package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Writes the colour picked (message 0, "colour") into the argument field being edited: the
 * action editor's editingArgNo, else the element editor's selectedArg.
 */
final class ColourPickListener extends Handler
{
    final HasArgsEdit edit;

    ColourPickListener(HasArgsEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 0)
            return;
        int argNo = edit.editingArgNo >= 0 ? edit.editingArgNo : edit.selectedArg;
        if (argNo >= 0)
            FileUtil.setText(edit.argEdits[argNo], ColorUtil2.toColorString(message.getData().getInt("colour")));
    }
}
