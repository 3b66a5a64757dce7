/*
 * Handles a pick from a method chooser: on a message with what 1, the picked row's "index" chooses
 * a spec that replaces the field's whole text.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.util.List;

/**
 * Puts the picked method's spec, as described in the list, into the field.
 */
final class JavaFunctionChoiceListener extends Handler
{
    final ActionEdit edit;
    final List names;
    final String[] specs;
    final EditText field;

    JavaFunctionChoiceListener(ActionEdit edit, List names, String[] specs, EditText field)
    {
        this.edit = edit;
        this.names = names;
        this.specs = specs;
        this.field = field;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        int i = message.getData().getInt("index");
        // A row past the end of specs falls back to its name; e.g. with two specs, index 3 puts
        // names.get(3).
        FileUtil.setText(field, i < specs.length ? specs[i] : (String) names.get(i));
    }
}
