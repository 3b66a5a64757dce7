package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the picked scene or element name (title 1944) into the argument field argNo.
 */
final class SceneNameChoiceListener extends Handler
{
    final ActionEdit edit;
    final int argNo;
    final int titleId;

    SceneNameChoiceListener(ActionEdit edit, int argNo, int titleId)
    {
        this.edit = edit;
        this.argNo = argNo;
        this.titleId = titleId;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String text = message.getData().getString("text");
        FileUtil.setText(edit.argEdits[argNo], text);
        // a new scene name can change which elements the element argument offers
        if (titleId != 1944)
            edit.updateLinkedArg();
    }
}
