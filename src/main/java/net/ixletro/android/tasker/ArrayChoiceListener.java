package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the item picked from a list (array, collection, state or event names) into the argument
 * field argNo.
 */
final class ArrayChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    ArrayChoiceListener(ActionEdit edit, int argNo)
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
        FileUtil.setText(edit.argEdits[argNo], text);
    }
}
