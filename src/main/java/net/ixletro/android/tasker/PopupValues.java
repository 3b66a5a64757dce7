package net.ixletro.android.tasker;

import android.app.ActivityThread;

/**
 * The choices of action 156's picker: each language that the app offers, as its place in
 * R.array.languages_short.
 */
public final class PopupValues {
    public static int[] getValues() {
        final String[] languages = ResourceUtil.getStringArray(ActivityThread.currentApplication(), R.array.languages_short);
        final int[] values = new int[languages.length];
        for (int i = 0; i < values.length; i++)
            values[i] = i;
        return values;
    }
}
