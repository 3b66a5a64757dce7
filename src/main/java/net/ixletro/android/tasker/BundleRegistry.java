package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Variable bundles of shown scenes, registered under a name so that the tasks they start can find
 * them.
 */
public final class BundleRegistry
{
	private static final Map<String, Bundle> bundles = new HashMap<String, Bundle>();

	public static synchronized void put(String key, Bundle bundle)
	{
		bundles.put(key, bundle);
	}

	/**
	 * The name the bundle is registered under, or null.
	 */
	public static synchronized String keyFor(Bundle bundle)
	{
		for (Map.Entry<String, Bundle> e : bundles.entrySet())
			if (e.getValue() == bundle)
				return e.getKey();
		return null;
	}
}
