package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registry of installed plugins, per category: the apps with an activity for the category's edit
 * action. Plugin i of a category has the id base + i, in the order of the activities' class names,
 * with base 1000 for actions and conditions and 10000 for events. The lists are read from the
 * PackageManager when addPluginSpecs is given a Context and stay empty before that.
 */
public final class BundleUtil2 {

	private static final String[] editActions = {
		"com.twofortyfouram.locale.intent.action.EDIT_SETTING",
		"com.twofortyfouram.locale.intent.action.EDIT_CONDITION",
		"net.ixletro.android.tasker.ACTION_EDIT_EVENT"
	};

	// indexed by ActionCategory ordinal: the plugins' names and their edit activities
	private static final List[] plugins = { new ArrayList(), new ArrayList(), new ArrayList() };
	private static final List[] activities = { new ArrayList(), new ArrayList(), new ArrayList() };

	private static int getBaseId(ActionCategory cat) {
		return cat == ActionCategory.Event ? 10000 : 1000;
	}

	static synchronized void scan(Context context, ActionCategory cat) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentActivities(new Intent(editActions[cat.ordinal()]), 0);
		Collections.sort(found, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				return a.activityInfo.name.compareTo(b.activityInfo.name);
			}
		});
		List names = plugins[cat.ordinal()];
		names.clear();
		activities[cat.ordinal()].clear();
		activities[cat.ordinal()].addAll(found);
		for (ResolveInfo info : found)
			names.add(String.valueOf(info.loadLabel(pm)));
	}

	public static boolean isInstalled(ActionCategory cat, int id) {
		return getPluginName(cat, id) != null;
	}

	// the icon of the plugin's edit activity, null for an unknown id
	public static synchronized Drawable getPluginIcon(ActionCategory cat, PackageManager pm, int id) {
		int index = id - getBaseId(cat);
		List infos = activities[cat.ordinal()];
		return (index >= 0 && index < infos.size()) ? ((ResolveInfo) infos.get(index)).loadIcon(pm) : null;
	}

	// the plugin's edit activity, null for an unknown id
	static synchronized ActivityInfo getEditActivity(ActionCategory cat, int id) {
		int index = id - getBaseId(cat);
		List infos = activities[cat.ordinal()];
		return (index >= 0 && index < infos.size()) ? ((ResolveInfo) infos.get(index)).activityInfo : null;
	}

	// the package of each known plugin, in id order
	static synchronized String[] getPluginPackages(ActionCategory cat) {
		List infos = activities[cat.ordinal()];
		String[] packages = new String[infos.size()];
		for (int i = 0; i < packages.length; i++)
			packages[i] = ((ResolveInfo) infos.get(i)).activityInfo.packageName;
		return packages;
	}

	// installed and enabled, so that its edit activity can be opened
	public static boolean isAvailable(PackageManager pm, ActionCategory cat, int id) {
		ActivityInfo info = getEditActivity(cat, id);
		if (info == null)
			return false;
		try {
			return pm.getActivityInfo(new ComponentName(info.packageName, info.name), 0).isEnabled();
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the plugin's edit activity on its stored configuration and summary, with the names of
	 * the variables that it may use; null when the plugin is not installed.
	 */
	public static Intent createConditionIntent(Context context, ActionCategory cat, BundleArg config, int id, Collection varNames) {
		scan(context, cat);
		ActivityInfo info = getEditActivity(cat, id);
		if (info == null)
			return null;
		Intent intent = new Intent(editActions[cat.ordinal()]).setClassName(info.packageName, info.name);
		if (config.isValid()) {
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", config.getBundle());
			intent.putExtra(BundleArg.BLURB, config.getSummary());
		}
		if (varNames != null)
			PluginExtras.setRelevantVariables(intent, (String[]) varNames.toArray(new String[0]));
		return intent;
	}

	// the task id that ExecuteService put in a plugin's completion intent, MAX_VALUE without one
	public static int getPluginId(Intent intent) {
		return intent.getIntExtra("net.ixletro.android.tasker.extras.PLUGIN_ID", Integer.MAX_VALUE);
	}

	// the local variables that a finished plugin sent back are set in the task's locals
	public static void mergeVariables(Bundle extras, Bundle locals) {
		Bundle vars = HostExtras.getVariablesBundle(extras);
		if (vars == null)
			return;
		for (String name : vars.keySet()) {
			Object value = vars.get(name);
			if (value != null && PluginExtras.isVariableNameValid(name))
				locals.putString(name, value.toString());
		}
	}

	// the configuration a plugin's edit activity returns, null if it sent none
	public static Bundle getResultBundle(Intent data) {
		return data == null ? null : data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	}

	/**
	 * A configuration can be stored when it holds only strings, numbers, booleans, string arrays
	 * and nested bundles of the same.
	 */
	public static boolean isValidBundle(Bundle bundle) {
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			boolean ok = value == null || value instanceof String || value instanceof Number || value instanceof Boolean
					|| value instanceof String[] || (value instanceof Bundle && isValidBundle((Bundle) value));
			if (!ok) {
				TaskerLog.logWarn("BundleUtil2", "isValidBundle: key " + key + ": unsupported value type");
				return false;
			}
		}
		return true;
	}

	public static synchronized int getPluginCount(ActionCategory cat) {
		return plugins[cat.ordinal()].size();
	}

	public static int getPluginIdAt(ActionCategory cat, int index) {
		return getBaseId(cat) + index;
	}

	// null for an id that no installed plugin has
	public static synchronized String getPluginName(ActionCategory cat, int id) {
		int index = id - getBaseId(cat);
		List names = plugins[cat.ordinal()];
		return (index >= 0 && index < names.size()) ? (String) names.get(index) : null;
	}

	public static synchronized String[] getPluginNames(ActionCategory cat) {
		return (String[]) plugins[cat.ordinal()].toArray(new String[0]);
	}

	public static synchronized boolean isPluginName(ActionCategory cat, String name) {
		return plugins[cat.ordinal()].contains(name);
	}

	// -1 for an unknown name
	public static synchronized int getPluginId(ActionCategory cat, String name) {
		int index = plugins[cat.ordinal()].indexOf(name);
		return index == -1 ? -1 : getBaseId(cat) + index;
	}

	/**
	 * Reads the category's plugins afresh and adds a node for each whose name the spec contains.
	 */
	public static void addPluginSpecs(Context context, ExportSpec spec, ActionCategory cat, FeatureKind kind, List result) {
		scan(context, cat);
		String[] names = getPluginNames(cat);
		for (int i = 0; i < names.length; i++)
			if (spec.contains(names[i]))
				result.add(new ListNode(kind, names[i], true, Integer.valueOf(getPluginIdAt(cat, i))));
	}

	/**
	 * A plugin state saved before its name arg existed gets the plugin's current name in string
	 * arg 2, which describe shows.
	 */
	public static void fixPluginArgs(ProfileContext state, int code, ActionCategory cat) {
		String name = getPluginName(cat, code);
		if (name != null)
			state.setStringArg(2, name);
	}

	// a plugin configuration that holds no data has its summary in the error colour
	public static void styleSummary(TextView view, boolean valid) {
		Context context = view.getContext();
		view.setTextColor(ThemeUtil.getColour(context, valid ? android.R.attr.textColorPrimary : R.attr.colourRed));
	}
}
