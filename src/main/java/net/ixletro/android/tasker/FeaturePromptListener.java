package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Answer to the prompt that action 312 is not available on this device: OK (0) keeps the action
 * anyway; No or a cancel stays in the editor.
 */
final class FeaturePromptListener extends Handler
{
    final ActionEdit edit;

    FeaturePromptListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 0)
            edit.commitAction();
    }
}
