package net.ixletro.android.tasker;

/**
 * Broadcasts of Gentle Alarm (com.mobitobi.android.gentlealarm), indexed by the event's first int
 * arg. Its action names are not known, so the list is empty; the event is only enabled while
 * that app is installed.
 */
public final class GentleAlarmActions {
	public static final String[] actions = {};
}
