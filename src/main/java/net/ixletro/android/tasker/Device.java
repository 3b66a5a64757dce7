package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * What the device offers a kid app: the app store, and whether logging starts on.
 */
public final class Device {

	public static final String MARKET_PACKAGE = "com.android.vending";

	public static boolean hasMarket(PackageManager pm) {
		return AppInfo.isInstalled(pm, MARKET_PACKAGE);
	}

	// a debuggable build starts with logging and error popups on
	public static boolean getDefaultEnabled(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
