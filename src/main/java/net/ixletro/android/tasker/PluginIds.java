package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.List;

/**
 * Finds an installed plugin by its id (see BundleUtil2 for the numbering) and builds the intents
 * that fire it and that it sends back when done. The plugins themselves are the ones
 * BundleUtil2 finds.
 */
public final class PluginIds {

	private static final String[] fireActions = {
		"com.twofortyfouram.locale.intent.action.FIRE_SETTING",
		"com.twofortyfouram.locale.intent.action.QUERY_CONDITION",
		"com.twofortyfouram.locale.intent.action.QUERY_CONDITION"
	};

	// wait value (seconds) of a plugin action that has no timeout
	private static final int NO_TIMEOUT = 3600;

	// null for an id that no known plugin has
	private static String getPackage(ActionCategory cat, int id) {
		ActivityInfo edit = BundleUtil2.getEditActivity(cat, id);
		return edit == null ? null : edit.packageName;
	}

	/**
	 * The broadcast that fires plugin code with its stored configuration, aimed at the plugin's
	 * receiver; null when the plugin or its receiver is missing.
	 */
	public static Intent pluginIntent(Context context, ActionCategory cat, int code, Bundle config) {
		BundleUtil2.scan(context, cat);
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
	public static String[] getSubtitles(Resources res, ActionCategory cat) {
		return BundleUtil2.getPluginPackages(cat);
	}

	// the store page of the plugin at index
	public static String getUrl(ActionCategory cat, int index) {
		return "market://details?id=" + BundleUtil2.getPluginPackages(cat)[index];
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
