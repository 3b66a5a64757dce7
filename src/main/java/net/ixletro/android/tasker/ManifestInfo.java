package net.ixletro.android.tasker;

import java.util.Set;
import java.util.TreeSet;

/**
 * The permissions and hardware features that an exported app's manifest asks for, from the
 * actions that its project uses.
 */
public final class ManifestInfo {

	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	// action code, the permission it needs, the hardware feature it needs (null for none)
	private static final Object[] ACTIONS = {
		41, "android.permission.SEND_SMS", "android.hardware.telephony",
		61, "android.permission.VIBRATE", null,
		62, "android.permission.VIBRATE", null,
		425, "android.permission.CHANGE_WIFI_STATE", "android.hardware.wifi",
	};

	public static Set<String> getPermissions(DataStore data, boolean withStorage) {
		Set<String> names = collect(data, 1);
		if (withStorage)
			names.add(STORAGE);
		return names;
	}

	public static Set<String> getFeatures(DataStore data, boolean withStorage) {
		// external storage asks for a permission, not a hardware feature
		return collect(data, 2);
	}

	private static Set<String> collect(DataStore data, int column) {
		Set<String> names = new TreeSet<String>();
		for (int i = 0; i < ACTIONS.length; i += 3)
			if (ACTIONS[i + column] != null && data.usesAction((Integer) ACTIONS[i]))
				names.add((String) ACTIONS[i + column]);
		return names;
	}
}
