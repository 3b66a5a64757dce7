package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the picked item (an action name, a CPU value) into the argument being edited.
 */
final class ActionAvailableChoiceListener extends Handler
{
    final ActionEdit edit;

    ActionAvailableChoiceListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String text = message.getData().getString("text");
        FileUtil.setText(edit.argEdits[edit.editingArgNo], text);
    }
}
