/*
 * Applies a pick from a list to an action being edited. On message 1 it builds the chosen entry's
 * code and writes it into an edit field and into string argument 2 of the action. It then
 * refreshes the UI for arguments 3 to 7 and 0, clearing hidden ones and moving focus to a visible
 * one.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.List;

final class ActionEditHandler extends Handler
{
    final /* synthetic */ ActionEdit edit;
    final /* synthetic */ List list;
    final /* synthetic */ String texts[];
    final /* synthetic */ EditText text;

     ActionEditHandler(ActionEdit actionEdit, List list_, String texts_[], EditText et)
    {
        super();
        edit = actionEdit;
        list = list_;
        texts = texts_;
        text = et;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // Other message codes are ignored, and the index must lie within both list and texts or
        // the lookups throw.
        if (message.what == 1)
        {
            int menuID = message.getData().getInt("index");

            String newName = (String)list.get(menuID);
            // Example: index 2 with list entry "Foo" and texts entry "bar" gives Foo, a newline,
            // then bar.
            String newCode = newName + "\n" + texts[menuID];

            FileUtil.setText(text, newCode);

            edit.action.setStringArg(2, newCode);
            for (int i = 3; i <= 7; i++)
            {
                edit.setUIFromAction(i);
                // Hidden arg views are cleared so no stale text
                // remains, and arg 3 takes focus when shown.
                if (edit.argEdits[i].getVisibility() != View.VISIBLE)
                    FileUtil.setText(edit.argEdits[i], "");
                else if (i == 3)
                    edit.argEdits[3].requestFocus();
            }

            // Argument 0 is handled after the loop, so when it is visible it takes focus over
            // argument 3.
            edit.setUIFromAction(0);
            if (edit.argEdits[0].getVisibility() == View.VISIBLE)
            	edit.argEdits[0].requestFocus();
            else
                FileUtil.setText(edit.argEdits[0], "");

        }
    }
}
