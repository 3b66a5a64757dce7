/*
 * Static helpers for this app's own identity and for asking the PackageManager about other
 * packages. Each lookup by package name goes through getInfo, which turns NameNotFoundException
 * into null. As a result, the install checks, the version check and the label lookups answer false
 * or null for a missing package instead of throwing.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * This app's package names and the installed-package queries.
 */
public final class AppInfo {

	private static final String PACKAGE = "net.ixletro.android.tasker";

	public static String getPackage() {
		return PACKAGE;
	}

	public static String getPackageName() {
		return PACKAGE;
	}

	// prefix of this app's class names
	public static String getPackagePrefix() {
		// Read from the runtime package of this class, so it follows where the code lives rather
		// than the PACKAGE constant.
		return AppInfo.class.getPackage().getName();
	}

	// an exported (kid) app runs in its own package: the running process's
	public static String getKidPackage() {
		// Process names are either a package or a package followed by a colon and a suffix: pkg:bg
		// gives pkg, and a name without a colon is returned whole.
		String process = Application.getProcessName();
		int colon = process.indexOf(':');
		return colon == -1 ? process : process.substring(0, colon);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getNotificationIconId(Context context) {
		int icon = context.getApplicationInfo().icon;
		// An icon id of 0 means the application declares none; that is reported as -1.
		return icon == 0 ? -1 : icon;
	}

	public static ComponentKind fromCode(int code) {
		ComponentKind[] kinds = ComponentKind.values();
		// Codes outside 0 to count-1 give null instead of an index error.
		return (code >= 0 && code < kinds.length) ? kinds[code] : null;
	}

	public static Intent newLauncherIntent() {
		// The home category makes this intent start the launcher; NEW_TASK allows it to be started
		// from a context that is not an activity.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static boolean isInstalled(PackageManager pm, String packageName) {
		return getInfo(pm, packageName) != null;
	}

	public static boolean isAtLeast(PackageManager pm, String packageName, int versionCode) {
		PackageInfo info = getInfo(pm, packageName);
		// A missing package fails the check for any requested versionCode.
		return info != null && info.versionCode >= versionCode;
	}

	public static boolean isAnyInstalled(PackageManager pm, String[] packageNames) {
		return indexOfInstalled(pm, packageNames) != -1;
	}

	public static int indexOfInstalled(PackageManager pm, String[] packageNames) {
		// Returns the first installed name in array order, so a caller holding parallel arrays can
		// use the index for the matching entries.
		for (int i = 0; i < packageNames.length; i++)
			if (isInstalled(pm, packageNames[i]))
				return i;
		return -1;
	}

	// the packages that the app picker offers: those with a launcher activity
	public static ArrayList getRequiredPackages(PackageManager pm) {
		ArrayList result = new ArrayList();
		List infos = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		for (Object o : infos) {
			String name = ((ResolveInfo) o).activityInfo.packageName;
			// A package with several launcher activities is listed once, at the place of its first
			// result in the query.
			if (!result.contains(name))
				result.add(name);
		}
		return result;
	}

	// the package name stands in for a missing label
	public static String getLabel(PackageManager pm, String packageName) {
		String label = getPackageLabel(pm, packageName);
		return label == null ? packageName : label;
	}

	// null when the package is not installed
	public static String getPackageLabel(PackageManager pm, String packageName) {
		PackageInfo info = getInfo(pm, packageName);
		// A package found without application info also gives null.
		return (info == null || info.applicationInfo == null) ? null : info.applicationInfo.loadLabel(pm).toString();
	}

	public static String getComponentLabel(PackageManager pm, ComponentName component) {
		try {
			// Looks up the activity itself, so its label can differ from the app's label; a
			// component that no longer exists gives null.
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Drawable getIcon(PackageManager pm, String packageName) {
		try {
			return pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static PackageInfo getInfo(PackageManager pm, String packageName) {
		try {
			return pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
