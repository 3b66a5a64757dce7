package net.ixletro.android.tasker;

import android.provider.Settings;

/**
 * The system setting keys that action 999 sets to a number, with the largest value of each; -1
 * where the setting has no fixed largest value.
 */
public final class KeyControl {
    private static final String[] names = { Settings.System.ACCELEROMETER_ROTATION, Settings.System.HAPTIC_FEEDBACK_ENABLED,
        Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_OFF_TIMEOUT,
        Settings.System.SOUND_EFFECTS_ENABLED };
    private static final int[] maxima = { 1, 1, 255, 1, -1, 1 };

    public static String[] getNames() {
        return names;
    }

    // -1 for a key not listed
    public static int getMax(final String name) {
        final int i = FileUtil.indexOf(name, names);
        return (i == -1) ? -1 : maxima[i];
    }
}
