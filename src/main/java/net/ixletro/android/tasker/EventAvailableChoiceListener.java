package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the picked event name into the argument field argNo.
 */
final class EventAvailableChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    EventAvailableChoiceListener(ActionEdit edit, int argNo)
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
