/*
 * Reads one named device-wide value through Settings.Global; callers check isAvailable, which
 * compares the running SDK with JELLY_BEAN_MR1, before calling getString.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads Settings.Global, which holds device-wide settings from Android 4.2 (API 17).
 */
public final class GlobalSettings {
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static String getString(ContentResolver cr, String name) {
        return Settings.Global.getString(cr, name);
    }
}
