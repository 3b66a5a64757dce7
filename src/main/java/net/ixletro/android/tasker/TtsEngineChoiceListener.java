package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

/**
 * Keeps the picked speech engine and asks it for its voice data (request 50), from which the
 * voice picker is built.
 */
final class TtsEngineChoiceListener extends Handler
{
    final ActionEdit edit;

    TtsEngineChoiceListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what != 1)
            return;
        ResolveInfo engine = (ResolveInfo) ActionEdit.ttsEngines.get(message.getData().getInt("index"));
        edit.ttsEnginePackage = engine.activityInfo.packageName;
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        intent.setPackage(edit.ttsEnginePackage);
        ActionEdit.launchChecked(edit, intent, 50);
    }
}
