package net.ixletro.android.tasker;

import android.app.NotificationManager;

/**
 * Converts a stored notification priority (Notification.PRIORITY_MIN -2 to PRIORITY_MAX 2) to
 * the notification importance that replaces it (IMPORTANCE_MIN 1 to IMPORTANCE_MAX 5).
 */
public final class PrefValueMapper
{
	public static int convert(int priority)
	{
		return Math.max(NotificationManager.IMPORTANCE_MIN, Math.min(NotificationManager.IMPORTANCE_MAX, priority + 3));
	}
}
