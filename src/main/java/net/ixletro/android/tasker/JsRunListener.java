package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

/**
 * Hears the end of a script that ActionEdit runs as a try: an error is shown and the cursor goes to
 * the start of its line in the script field argNo; the editor's interpreter is then let go.
 */
final class JsRunListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    JsRunListener(ActionEdit edit, int argNo)
    {
        this.edit = edit;
        this.argNo = argNo;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 2)
        {
            JsInterpreter.flashErrorBundle(edit, message.getData());

            EditText field = edit.argEdits[argNo];
            String text = field.getText().toString();
            int line = message.getData().getInt("line");
            int offset = 0;
            for (int i = 1; i < line && offset >= 0; i++)
            {
                offset = text.indexOf('\n', offset);
                if (offset >= 0)
                    offset++;
            }
            if (line > 0 && offset >= 0)
                field.setSelection(offset);
        }
        edit.stopJsi();
    }
}
