package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Reads plugin extras by their expected type.
 */
public final class PluginUtil
{
	// The extra under key if it is of the given class, else null; getterName names the plugin
	// API call in the warning.
	public static Object getExtra(Bundle bundle, String key, Class type, String getterName)
	{
		Object value = (bundle == null) ? null : bundle.get(key);
		if (value == null || type.isInstance(value))
			return value;
		TaskerLog.warn("PluginUtil", getterName + ": " + key + " is not " + type.getSimpleName());
		return null;
	}
}
