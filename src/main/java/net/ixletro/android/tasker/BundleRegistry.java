package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
	 * The names the bundle is registered under, which the task it starts gets as its callers.
	 */
	public static synchronized List keyFor(Bundle bundle)
	{
		List keys = new ArrayList();
		for (Map.Entry<String, Bundle> e : bundles.entrySet())
			if (e.getValue() == bundle)
				keys.add(e.getKey());
		return keys;
	}
}
