package net.ixletro.android.tasker;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * TextToSpeech features that depend on the API level: the engine's input limit (API 18) and the
 * utterance progress listener (API 15), with the older completion listener as fallback.
 */
public final class TtsCompat {
    public static boolean hasMaxLength() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static int getMaxLength() {
        return TextToSpeech.getMaxSpeechInputLength();
    }

    public static boolean supportsProgressListener() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean supportsCompletedListener() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT;
    }

    public static int setProgressListener(TextToSpeech tts, Object listener) {
        return tts.setOnUtteranceProgressListener((UtteranceProgressListener) listener);
    }

    public static int setCompletedListener(TextToSpeech tts, Object listener) {
        return tts.setOnUtteranceCompletedListener((TextToSpeech.OnUtteranceCompletedListener) listener);
    }
}
