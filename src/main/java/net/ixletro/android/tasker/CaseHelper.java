package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Build;

/**
 * MIME type case folding through the platform's normaliser, which exists from API 16.
 */
public final class CaseHelper {

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static String lowerCase(String mimeType) {
        return Intent.normalizeMimeType(mimeType);
    }
}
