package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

/**
 * Puts the picked Java object name into the argument field argNo; with argNo -1 (the header
 * button) it goes in at the cursor of the field being edited.
 */
final class JavaObjectChoiceListener extends Handler
{
    final ActionEdit edit;
    final String[] objectNames;
    final int argNo;

    JavaObjectChoiceListener(ActionEdit edit, String[] objectNames, int argNo)
    {
        this.edit = edit;
        this.objectNames = objectNames;
        this.argNo = argNo;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String name = objectNames[message.getData().getInt("index")];
        if (argNo != -1)
        {
            FileUtil.setText(edit.argEdits[argNo], name);
            return;
        }
        View focused = edit.getFocusedArgView(edit.action);
        if (focused instanceof EditText)
            VariableStore.appendVarToText(name, (EditText) focused);
    }
}
