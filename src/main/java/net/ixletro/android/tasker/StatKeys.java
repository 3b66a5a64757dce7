package net.ixletro.android.tasker;

/**
 * Keys of the usage times kept in the state preferences (FileUtil.getStatePreferences).
 */
public final class StatKeys {
	public static final String FIRST_USE_TIME = "firstUse";
	public static final String LAST_USE_TIME = "lastUse";
}
