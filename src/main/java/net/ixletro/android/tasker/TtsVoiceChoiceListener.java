package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the picked voice, after the chosen engine, into argument 1.
 */
final class TtsVoiceChoiceListener extends Handler
{
    final ActionEdit edit;

    TtsVoiceChoiceListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        String text = message.getData().getString("text");
        // stored as engine:voice
        ActionEdit.ttsVoiceIndex = message.getData().getInt("index");
        FileUtil.setText(edit.argEdits[1], edit.ttsEnginePackage + ":" + text);
    }
}
