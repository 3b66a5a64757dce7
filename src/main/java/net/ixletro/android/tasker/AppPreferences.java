package net.ixletro.android.tasker;

/**
 * The shared preference file that the preference actions edit and list.
 */
public final class AppPreferences {
    public static final String PREFS_NAME = "appPrefs";
}
