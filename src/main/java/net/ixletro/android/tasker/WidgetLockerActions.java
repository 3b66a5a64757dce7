package net.ixletro.android.tasker;

/**
 * Broadcasts of the WidgetLocker lock screen, indexed by the event's first int arg.
 */
public final class WidgetLockerActions {
	public static final String[] actions = {
		"com.teslacoilsw.widgetlocker.intent.LOCKED",
		"com.teslacoilsw.widgetlocker.intent.UNLOCKED"
	};
}
