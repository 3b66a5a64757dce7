package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * A built-in event entry, as EventSpec describes it, and the search list nodes for the built-in
 * entries whose names an export spec contains. An entry the user has hidden (preference prefix +
 * code) is listed only when asked for.
 */
public abstract class StateListBuilder extends EventSpec {

    public StateListBuilder(int code, int nameId, int category, String shortName, int groupSize, Object[] args) {
        super(code, nameId, category, shortName, groupSize, args);
    }

    public static void addEntries(Context context, ExportSpec spec, FeatureKind kind, String[] names,
                                  String hidePrefix, StateListBuilder[] entries, boolean includeHidden, List result) {
        SharedPreferences prefs = FileUtil.getPrefs(context);
        for (int i = 0; i < entries.length; i++)
            addEntry(prefs, spec, kind, names[i], hidePrefix, entries[i].code, includeHidden, result);
    }

    public static void addFeatureSpecs(Context context, ExportSpec spec, FeatureKind kind, String[] names,
                                       String hidePrefix, StateSpec[] specs, boolean includeHidden, List result) {
        SharedPreferences prefs = FileUtil.getPrefs(context);
        for (int i = 0; i < specs.length; i++)
            addEntry(prefs, spec, kind, names[i], hidePrefix, specs[i].id, includeHidden, result);
    }

    private static void addEntry(SharedPreferences prefs, ExportSpec spec, FeatureKind kind, String name,
                                 String hidePrefix, int code, boolean includeHidden, List result) {
        if (name != null && spec.contains(name) && (includeHidden || !prefs.getBoolean(hidePrefix + code, false)))
            result.add(new ListNode(kind, name, true, Integer.valueOf(code)));
    }
}
