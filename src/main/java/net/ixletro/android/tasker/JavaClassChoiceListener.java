package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.util.List;

/**
 * Puts the picked class, its group and label joined again, into the field: at the cursor with
 * insert, else in place of the text.
 */
final class JavaClassChoiceListener extends Handler
{
    final ActionEdit edit;
    final List groups;
    final List labels;
    final boolean insert;
    final EditText field;

    JavaClassChoiceListener(ActionEdit edit, List groups, List labels, boolean insert, EditText field)
    {
        this.edit = edit;
        this.groups = groups;
        this.labels = labels;
        this.insert = insert;
        this.field = field;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        int i = message.getData().getInt("index");
        String className = groups.get(i) + "." + labels.get(i);
        if (insert)
            VariableStore.appendVarToText(className, field);
        else
            FileUtil.setText(field, className);
    }
}
