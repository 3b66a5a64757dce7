package net.ixletro.android.tasker;

/**
 * Screebl, the screen-timeout app of event 424. Its package and broadcast names are not public
 * knowledge here: with no package listed the event stays disabled and its action is unset.
 */
public final class ScreeblPackages {
	public static final String[] packageNames = {};
	public static final String action = null;
}
