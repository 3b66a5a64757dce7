/*
 * Handles a pick from a field chooser: only a message with what 1 counts, and its "text" string
 * replaces the whole text of the target field.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

/**
 * Puts the picked field name into the field.
 */
final class JavaFieldChoiceListener extends Handler
{
    final ActionEdit edit;
    final EditText field;

    JavaFieldChoiceListener(ActionEdit edit, EditText field)
    {
        this.edit = edit;
        this.field = field;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 1)
            FileUtil.setText(field, message.getData().getString("text"));
    }
}
