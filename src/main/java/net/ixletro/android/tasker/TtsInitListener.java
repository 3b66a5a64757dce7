package net.ixletro.android.tasker;

import android.speech.tts.TextToSpeech;

/**
 * Hands the TextToSpeech initialisation status to the speaking ExecuteService, which polls its
 * exitCode until it leaves the marker value.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    private final ExecuteService service;
    private final String logPrefix;

    public TtsInitListener(ExecuteService service, String logPrefix) {
        this.service = service;
        this.logPrefix = logPrefix;
    }

    public void onInit(int status) {
        TaskerLog.debug("E", logPrefix + "init status: " + status);
        service.exitCode = status;
    }
}
