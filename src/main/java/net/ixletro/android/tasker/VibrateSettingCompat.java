package net.ixletro.android.tasker;

import android.media.AudioManager;
import android.os.Build;

/**
 * AudioManager's vibrate settings, which take effect only before API 16; later versions keep the
 * vibrate-when-ringing flag in system settings.
 */
public final class VibrateSettingCompat {

    public static boolean canGet() {
        return Build.VERSION.SDK_INT < 16;
    }

    public static boolean canSet() {
        return Build.VERSION.SDK_INT < 16;
    }

    public static int get(AudioManager am, int vibrateType) {
        return am.getVibrateSetting(vibrateType);
    }

    public static void set(AudioManager am, int vibrateType, int setting) {
        am.setVibrateSetting(vibrateType, setting);
    }
}
