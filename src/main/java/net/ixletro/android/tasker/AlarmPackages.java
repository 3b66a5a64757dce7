package net.ixletro.android.tasker;

/**
 * Alarm clock apps whose alarms the alarm events follow. The three arrays are parallel: entry i of
 * each action array is what the package at i broadcasts.
 */
public final class AlarmPackages {
	public static final String[] packageNames = {
		"com.android.deskclock",
		"com.google.android.deskclock",
		"com.android.alarmclock"
	};
	public static final String[] alarmActions = {
		"com.android.deskclock.ALARM_ALERT",
		"com.android.deskclock.ALARM_ALERT",
		"com.android.alarmclock.ALARM_ALERT"
	};
	public static final String[] doneActions = {
		"com.android.deskclock.ALARM_DONE",
		"com.android.deskclock.ALARM_DONE",
		"com.android.alarmclock.ALARM_DONE"
	};
}
