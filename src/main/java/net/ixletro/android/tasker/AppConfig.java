package net.ixletro.android.tasker;

/**
 * Names of the app's shared preference files.
 */
public final class AppConfig {
	// notification title -> notification id
	public static final String notificationIdPrefsName = "notificationIds";
	// notification id -> package
	public static final String groupPrefsName = "notificationGroups";
	public static final String uiPrefsName = "ui";
	public static final String COUNT_PREFS = "profileCounts";
	public static final String LIMIT_PREFS = "profileLimits";
	public static final String SHARED_PREFS_NAME = "usageCounts";
	// global variables
	public static final String VARS_PREFS_NAME = "variables";
}
