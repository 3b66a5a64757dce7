package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the item picked from a collection into the argument field argNo.
 */
final class CollectionChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    CollectionChoiceListener(ActionEdit edit, int argNo)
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
