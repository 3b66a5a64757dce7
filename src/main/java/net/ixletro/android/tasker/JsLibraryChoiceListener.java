package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Adds the picked JavaScript library on a line of its own in the argument field argNo.
 */
final class JsLibraryChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    JsLibraryChoiceListener(ActionEdit edit, int argNo)
    {
        this.edit = edit;
        this.argNo = argNo;

    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String text = message.getData().getString("text");
        // libraries are kept one a line
        String old = FileUtil.getText(edit.argEdits[argNo]);
        FileUtil.setText(edit.argEdits[argNo], old.length() == 0 ? text : old + "\n" + text);
    }
}
