/*
 * Receives the choice message of a variable picker, and only code 1 is acted on. The picked "text"
 * goes into the argument EditText that has focus. Failing that, it goes into the argument edit at
 * selectedArg. When neither exists, the pick is dropped.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

/**
 * Inserts the picked variable name at the cursor of the argument field being edited.
 */
final class VariablePickListener extends Handler
{
    final ActionEdit edit;
    final int titleId;

    VariablePickListener(ActionEdit edit, int titleId)
    {
        this.edit = edit;
        this.titleId = titleId;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        View focused = edit.getFocusedArgView(edit.action);
        // A focused view that is not an EditText, such as a spinner, falls back to the remembered
        // argument index, and a negative index means no target.
        EditText target = focused instanceof EditText ? (EditText) focused :
                (edit.selectedArg >= 0 ? edit.argEdits[edit.selectedArg] : null);
        if (target != null)
            VariableStore.appendVarToText(message.getData().getString("text"), target);
    }
}
