package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Adds the picked JavaScript action at the cursor of the argument field argNo.
 */
final class JsActionChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    JsActionChoiceListener(ActionEdit edit, int argNo)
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
        VariableStore.appendVarToText(text, edit.argEdits[argNo]);
    }
}
