package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Adds the picked task to the comma-separated items of the argument field argNo.
 */
final class ListItemSelectListener extends Handler
{
    final ActionEdit edit;
    final int argNo;

    ListItemSelectListener(ActionEdit edit, int argNo)
    {
        this.edit = edit;
        this.argNo = argNo;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String name = message.getData().getString("text");
        String old = FileUtil.getText(edit.argEdits[argNo]);
        FileUtil.setText(edit.argEdits[argNo], old.length() == 0 ? name : old + "," + name);
    }
}
