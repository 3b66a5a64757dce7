package net.ixletro.android.tasker;

import android.content.IntentFilter;

/**
 * Intents and filters of the app's own broadcasts.
 */
public final class TaskerIntent
{
	// a filter for the broadcasts with this action
	public static IntentFilter makeFilter(String action)
	{
		return new IntentFilter(action);
	}
}
