package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Whether the app factory's external cache can be offered: the device must have an external
 * cache directory.
 */
public final class FeatureCheck
{
	public static boolean isAvailable(Context context)
	{
		return context.getExternalCacheDir() != null;
	}
}
