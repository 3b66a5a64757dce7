package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds an installed plugin by its id (see BundleUtil2 for the numbering) and builds the intents
 * that fire it and that it sends back when done. The packages of each category's plugins are
 * read when a plugin is fired and kept for the lookups that have no Context.
 */
public final class PluginIds {

	private static final String[] editActions = {
		"com.twofortyfouram.locale.intent.action.EDIT_SETTING",
		"com.twofortyfouram.locale.intent.action.EDIT_CONDITION",
		"net.ixletro.android.tasker.ACTION_EDIT_EVENT"
	};

	private static final String[] fireActions = {
		"com.twofortyfouram.locale.intent.action.FIRE_SETTING",
		"com.twofortyfouram.locale.intent.action.QUERY_CONDITION",
		"com.twofortyfouram.locale.intent.action.QUERY_CONDITION"
	};

	// wait value (seconds) of a plugin action that has no timeout
	private static final int NO_TIMEOUT = 3600;

	// indexed by ActionCategory ordinal, in BundleUtil2's id order
	private static final List[] packages = { new ArrayList(), new ArrayList(), new ArrayList() };

	private static synchronized void scan(Context context, ActionCategory cat) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentActivities(new Intent(editActions[cat.ordinal()]), 0);
		Collections.sort(found, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				return a.activityInfo.name.compareTo(b.activityInfo.name);
			}
		});
		List list = packages[cat.ordinal()];
		list.clear();
		for (ResolveInfo info : found)
			list.add(info.activityInfo.packageName);
	}

	// null for an id that no known plugin has
	private static synchronized String getPackage(ActionCategory cat, int id) {
		int index = id - BundleUtil2.getPluginIdAt(cat, 0);
		List list = packages[cat.ordinal()];
		return (index >= 0 && index < list.size()) ? (String) list.get(index) : null;
	}

	/**
	 * The broadcast that fires plugin code with its stored configuration, aimed at the plugin's
	 * receiver; null when the plugin or its receiver is missing.
	 */
	public static Intent pluginIntent(Context context, ActionCategory cat, int code, Bundle config) {
		scan(context, cat);
		String pkg = getPackage(cat, code);
		if (pkg == null)
			return null;
		Intent i = new Intent(fireActions[cat.ordinal()]).setPackage(pkg);
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(i, 0);
		if (receivers == null || receivers.isEmpty())
			return null;
		i.setComponent(new ComponentName(pkg, receivers.get(0).activityInfo.name));
		i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", config);
		return i;
	}

	public static int getNoTimeoutValue() {
		return NO_TIMEOUT;
	}

	// what the plugin sends back to ExecuteService when it has finished task taskId
	public static Intent completionIntent(Context context, int taskId) {
		Intent i = new Intent(context, ExecuteService.class);
		i.setAction("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED");
		i.putExtra("net.ixletro.android.tasker.extras.PLUGIN_ID", taskId);
		return i;
	}

	public static String[] getNames(ActionCategory cat) {
		return BundleUtil2.getPluginNames(cat);
	}

	// the package of each plugin, in getNames order
	public static synchronized String[] getSubtitles(Resources res, ActionCategory cat) {
		return (String[]) packages[cat.ordinal()].toArray(new String[0]);
	}

	// the store page of the plugin at index
	public static synchronized String getUrl(ActionCategory cat, int index) {
		return "market://details?id=" + packages[cat.ordinal()].get(index);
	}

	/**
	 * A relevant-variables entry is "%name", optionally followed by lines of label and
	 * description; null when the name is not a valid variable name.
	 */
	public static String getVariableName(String actionName, String entry) {
		int nl = entry.indexOf('\n');
		String name = (nl == -1) ? entry : entry.substring(0, nl);
		if (PluginExtras.isVariableNameValid(name))
			return name;
		TaskerLog.logWarn("Plugin", actionName + ": bad variable name: " + name);
		return null;
	}

	/**
	 * Fills in arg 1 (the plugin's package) and arg 2 (its name) of a plugin action whose plugin
	 * is known.
	 */
	public static void initPlugin(TaskAction action, int code, ActionCategory cat) {
		String pkg = getPackage(cat, code);
		String name = BundleUtil2.getPluginName(cat, code);
		if (pkg != null)
			action.setStringArg(1, pkg);
		if (name != null)
			action.setStringArg(2, name);
	}
}
