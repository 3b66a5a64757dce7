package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Marks a step that the app has reached in the run log, starting the log if needed.
 */
public final class Breadcrumbs {

	public static void add(Context context, String step) {
		TaskerLog.init(context);
		TaskerLog.debug("Breadcrumbs", step);
	}
}
