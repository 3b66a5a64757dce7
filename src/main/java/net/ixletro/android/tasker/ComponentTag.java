package net.ixletro.android.tasker;

/**
 * Names the component that the process was last started through (Kid sets "Kid").
 */
public final class ComponentTag {

	private static String current = null;

	public static void set(String name) {
		current = name;
	}
}
