package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.regex.Pattern;

// Helpers that FileUtil does not hold.
public final class Util {

	// index of the first item that the regex matches whole, -1 if none
	public static int indexOfMatch(String regex, String[] items)
	{
		if (items != null) {
			Pattern p = Pattern.compile(regex);
			for (int i = 0; i < items.length; i++)
				if (items[i] != null && p.matcher(items[i]).matches())
					return i;
		}
		return -1;
	}

	// whether a network of the given ConnectivityManager type is connected
	public static boolean haveNetwork(Context context, int type)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	// a dotted name with the characters a package name can't hold dropped and no empty parts
	public static String normalisePackageName(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("\\.")) {
			StringBuilder p = new StringBuilder();
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if ((p.length() == 0) ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c))
					p.append(c);
			}
			if (p.length() > 0) {
				if (sb.length() > 0)
					sb.append('.');
				sb.append(p);
			}
		}
		return sb.toString();
	}

	// enables the monitor service's component when monitoring is on, else disables it
	public static void updateMonitor(Context context)
	{
		boolean on = MonitorService.isEnabled(context);
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, MonitorService.class),
				on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static boolean isServiceRunning(Context context, String className)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null)
			for (Object o : services) {
				ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo) o;
				if (info.service.getClassName().equals(className) && info.service.getPackageName().equals(context.getPackageName()))
					return true;
			}
		return false;
	}

	public static String capitalise(String s)
	{
		return (s.length() == 0) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
