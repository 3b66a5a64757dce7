/*
 * Holds a static table of built-in condition states, each a StateSpec with an id, a name resource,
 * a category id and argument data. At class load it indexes that table by id, by category and in a
 * list of category ids. Ids of 1000 and above go to BundleUtil2 plugin helpers and all share one
 * plugin spec. loadStateNames must run before any method that reads stateNames, because that array
 * is null until then and is kept parallel to states by index. updateUnavailableStates probes the
 * device and records which states to hide, and the writeStates methods emit tagged state
 * descriptions into a StringBuilder.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.nfc.NfcManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StateRegistry {
    /**
     * Null until updateUnavailableStates first runs. It is read and replaced only inside
     * synchronized methods, so the class lock guards it.
     */
    private static Set unavailableStates;
    /**
     * Every built-in state id, first in table order and later in the order set by sortStates.
     * writeStates and writeStateStubs walk this list.
     */
    private static List stateIds = new ArrayList();
    /**
     * Category ids in HashMap key-set order at load, which is not numeric order, until sortStates
     * reorders them. getIndexedStateId, getListedValue and getStateOptionCount treat positions in
     * this list as category indexes.
     */
    private static List orderedKeys = new ArrayList();
    /**
     * Maps a category id to the ids of its built-in states. Category 50 keeps an empty list
     * because no table entry uses it, and the accessors send 50 to the plugin list instead.
     */
    private static Map optionIdsByType = new HashMap();
    /**
     * Its key set defines the categories. The static block throws NullPointerException if a table
     * entry names a category that is missing here.
     */
    public static final Map stateResIds = new HashMap();
    /**
     * Holds the same eleven category ids as stateResIds. getIconRes unboxes the value, so a
     * category missing here throws.
     */
    private static final Map iconResByType = new HashMap();
    /**
     * The table entry with id 165 is built without argument groups, and getStateSpec(165) returns
     * that entry, not this object.
     */
    public static final StateSpec variableState = new StateSpec(165, 1242, 80, null, null, "variable_value", 1, 938, "var:1", 0, 1, 0, 1963, "", 0, 1, 1, 1346, "t:3", 0, 1);
    /**
     * getStateSpec returns this single shared spec for every id of 1000 or more.
     */
    private static final StateSpec pluginState = new StateSpec(1000, -1, 50, null, null, "plugin", 5, 47, "", 0, 1, 1, 1673, "", 0, 0, 1, 938, "", 0, 0);
    /**
     * Each of these ids has an entry in states.
     */
    public static final int[] kindIds = {5, 147, 3, 160, 170, 7, 40, 107, 142, 143, 165};
    /**
     * A state's position in this array is also its position in stateNames, and getStateIdByName
     * and getStateNameById depend on that. Ids 110, 160 and 161 listen for the same connectivity
     * action.
     */
    private static final StateSpec[] states = {
            new StateSpec(100, 1750, 30, "android.intent.action.AIRPLANE_MODE", "android.intent.action.AIRPLANE_MODE", null),
            new StateSpec(12, 911, 20, "android.intent.action.HDMI_PLUGGED", "android.intent.action.HDMI_PLUGGED", null),
            new StateSpec(140, 630, 60, "android.intent.action.BATTERY_CHANGED", "android.intent.action.BATTERY_CHANGED",
                    "battery_level", 0, 1534, "0:100", 0, 1, 0, 867, "0:100", 0, 1),
            new StateSpec(3, 1108, 30, null, null, "bt_connect", 1, 938, "btn:1:?", 1, 1, 1, 1105, "bta:1:?", 1, 0),
            new StateSpec(2, 1917, 30, "android.bluetooth.adapter.action.STATE_CHANGED",
                    "android.bluetooth.adapter.action.STATE_CHANGED", "bt_status", 0, 429, "", 0, 1),
            new StateSpec(195, 336, 30, "android.nfc.action.ADAPTER_STATE_CHANGED",
                    "android.nfc.action.ADAPTER_STATE_CHANGED", "nfc_status", 0, 429, "", 0, 1),
            new StateSpec(4, 1065, 30, null, null, "bt_near", 1, 938, "btn:1:?", 1, 1, 1, 1105, "bta:1:?", 1, 0, 0, 366,
                    "", 0, 0, 3, 213, "", 0, 0, 3, 1622, "", 0, 0, 3, 927, "", 0, 0, 3, 671, "", 0, 0),
            new StateSpec(5, 1625, 10, null, null, "calendar_entry", 1, 247, "ctit:1:?", 0, 0, 1, 1535, "cloc:1:?", 1, 0,
                    1, 1739, "t:1:?", 1, 0, 0, 1829, "", 0, 0, 1, 1368, "ccal:2:?", 1, 0),
            new StateSpec(7, 629, 40, null, null, "cells_near", 1, 1640, "t:8", 1, 0, 1, 1711, "t:4:?", 1, 0),
            new StateSpec(80, 228, 20, "android.intent.action.DOCK_EVENT", "android.intent.action.DOCK_EVENT", "docked",
                    0, 706, "", 0, 1),
            new StateSpec(30, 421, 20, "android.intent.action.HEADSET_PLUG", "android.intent.action.HEADSET_PLUG",
                    "headset", 0, 706, "", 0, 1),
            new StateSpec(40, 625, 40, "android.intent.action.PHONE_STATE", "android.intent.action.PHONE_STATE", "call",
                    0, 1920, "", 0, 1, 1, 1964, "p:3:?", 1, 1),
            new StateSpec(50, 889, 20, "android.intent.action.CONFIGURATION_CHANGED",
                    "android.intent.action.CONFIGURATION_CHANGED", "keyboard_out"),
            new StateSpec(154, 1370, 72, "android.intent.action.USER_FOREGROUND", "android.intent.action.USER_BACKGROUND",
                    "active_user", 0, R.string.test_system_userid, "0:999999:?", 0, 1),
            new StateSpec(185, 676, 70, null, null, "humidity", 0, 1534, "0:100", 0, 1, 0, 867, "0:100", 0, 1),
            new StateSpec(103, 223, 70, null, null, "light_level", 0, 1534, "0:100", 0, 1, 0, 867, "0:100", 0, 1),
            new StateSpec(106, 724, 70, null, null, "magnetic_field", 0, 635, "", 0, 1, 0, 1534, "0:1000", 0, 1, 0, 867,
                    "0:1000", 0, 1),
            new StateSpec(120, 1052, 70, null, null, "orientation", 0, 313, "", 0, 1),
            new StateSpec(122, 276, 15, null, null, "display_orientation", 0, 313, "", 0, 1),
            new StateSpec(104, 1040, 70, null, null, "pressure", 0, 1534, "0:2000", 0, 1, 0, 867, "0:2000", 0, 1),
            new StateSpec(125, 734, 70, null, null, "proximity"),
            new StateSpec(180, 1183, 70, null, null, "temperature", 0, 1534, "0:50", 0, 1, 0, 867, "0:50", 0, 1),
            new StateSpec(105, 762, 20, "android.intent.action.MEDIA_BUTTON", "android.intent.action.MEDIA_BUTTON",
                    "media_button", 0, 431, "", 0, 1, 3, 1434, "", 0, 1, 3, 208, "", 0, 1, 3, 1580, "", 0, 1),
            new StateSpec(107, 1696, 40, null, null, "missed_call", 1, 1461, "p:3:?", 1, 1),
            new StateSpec(110, 876, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE",
                    "mobile_connect", 3, 1249, "", 0, 0, 3, 1357, "", 0, 0, 3, 1403, "", 0, 0, 3, 1147, "", 0, 0),
            new StateSpec(123, 195, 15, null, null, "display_state", 0, 313, "", 0, 1),
            new StateSpec(175, 944, 15, "android.intent.action.DREAMING_STARTED",
                    "android.intent.action.DREAMING_STOPPED", "dreaming"),
            new StateSpec(142, 696, 75, null, null, "profile_active", 1, 938, "prof:1", 0, 1),
            new StateSpec(143, 948, 75, null, null, "task_running", 1, 938, "m:1", 0, 1),
            new StateSpec(10, 1868, 60, "android.intent.action.ACTION_POWER_CONNECTED",
                    "android.intent.action.ACTION_POWER_DISCONNECTED", "power", 0, 1970, "", 0, 1),
            new StateSpec(145, 552, 40, null, null, "signal_strength", 0, 1534, "0:8", 0, 1, 0, 867, "0:8", 0, 1),
            new StateSpec(147, 1924, 10, null, null, "unread_ms", 0, 706, "", 0, 1, 1, 1983, "sms:2:?", 1, 1, 1, 52,
                    "t:2:?", 0, 0),
            new StateSpec(150, 289, 20, "android.intent.action.UMS_CONNECTED", "android.intent.action.UMS_DISCONNECTED",
                    "usb_connect", 0, 150, "", 0, 1),
            new StateSpec(165, 1242, 80, null, null, "variable_value"),
            new StateSpec(161, 308, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE",
                    "ethernet_connect"),
            new StateSpec(160, 853, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE",
                    "wifi_connect", 1, 1756, "ssid:1:?", 1, 0, 1, 991, "mac:1:?", 1, 0, 1, 1617, "t:1:?", 1, 0),
            new StateSpec(170, 40, 30, null, null, "wifi_near", 1, 1756, "ssid:1:?", 1, 0, 1, 991, "mac:1:?", 1, 0, 1,
                    921, "let:1:?", 0, 0, 0, 963, "0:9", 0, 0, 0, 1059, "0:196:?", 0, 0, 3, 1774, "", 0, 0)};
    /**
     * Holds only built-in ids below 1000, so lookups that read it directly fail for plugin ids.
     */
    private static Map statesById = new HashMap();
    /**
     * Filled by loadStateNames with localized names at the same indexes as states.
     */
    private static String[] stateNames = null;

    static {
        // category id -> title string id
        stateResIds.put(10, 1615);
        stateResIds.put(15, 1381);
        stateResIds.put(20, 508);
        stateResIds.put(30, 1180);
        stateResIds.put(40, 498);
        stateResIds.put(50, 1430);
        stateResIds.put(60, 1369);
        stateResIds.put(70, 187);
        stateResIds.put(72, 191);
        stateResIds.put(75, 1953);
        stateResIds.put(80, 241);
        // Theme attribute ids for category icons.
        iconResByType.put(10, Integer.valueOf((int) R.attr.iconContextApp));
        iconResByType.put(15, Integer.valueOf((int) R.attr.iconDisplay));
        iconResByType.put(20, Integer.valueOf((int) R.attr.iconComputer));
        iconResByType.put(70, Integer.valueOf((int) R.attr.iconSensor));
        iconResByType.put(40, Integer.valueOf((int) R.attr.iconPhone));
        iconResByType.put(60, Integer.valueOf((int) R.attr.iconBattery));
        iconResByType.put(80, Integer.valueOf((int) R.attr.iconVariable));
        iconResByType.put(30, Integer.valueOf((int) R.attr.iconNetwork));
        iconResByType.put(50, Integer.valueOf((int) R.attr.iconPlugin));
        iconResByType.put(75, Integer.valueOf((int) R.attr.iconAction));
        iconResByType.put(72, Integer.valueOf((int) R.attr.iconAndroid));
        // Each category gets an empty list before any state is added, so the append below always
        // finds a list.
        for (Integer num : (Set<Integer>) stateResIds.keySet()) {
            orderedKeys.add(num);
            optionIdsByType.put(num, new ArrayList());
        }
        // The ids in the table are distinct, so stateIds has 37 entries and each maps to exactly
        // one spec.
        for (int i = 0; i < states.length; i++) {
            StateSpec stateSpec = states[i];
            stateIds.add(Integer.valueOf(stateSpec.id));
            statesById.put(stateSpec.id, stateSpec);
            ((List) optionIdsByType.get(stateSpec.categoryId)).add(Integer.valueOf(stateSpec.id));
        }
    }

    /**
     * Returns the number of categories (11), not the number of states (37).
     */
    public static int getStateCount() {
        return orderedKeys.size();
    }

    /**
     * Any id of 1000 or more reads the shared plugin spec.
     */
    public static int getOptionValueId(int stateId, int argIndex) {
        return ParamBits.getValueId(getStateSpec(stateId).getArgSpec(argIndex));
    }

    /**
     * Matches the name against the localized stateNames array and converts the index back through
     * the parallel states array. If nothing matches, it tries plugin condition names. It returns
     * -1 for a null name or an unknown name.
     */
    public static int getStateIdByName(String name) {
        int stateId = -1;
        if (name != null) {
            int index = FileUtil.indexOf(name, stateNames);
            if (index != -1) {
                stateId = states[index].id;
            } else if (BundleUtil2.isPluginName(ActionCategory.Condition, name)) {
                stateId = BundleUtil2.getPluginId(ActionCategory.Condition, name);
            }
        }
        return stateId;
    }

    /**
     * Works only for built-in ids. Any other id finds no entry and throws NullPointerException.
     */
    public static String getStateKey(int stateId) {
        return ((StateSpec) statesById.get(stateId)).getKey();
    }

    /**
     * Takes a category id, not a state id. An unknown category fails when the null result is
     * unboxed.
     */
    public static String getStateTitle(Resources resources, int categoryId) {
        return ResourceUtil.getString(resources, ((Integer) stateResIds.get(Integer.valueOf(categoryId))).intValue(), new Object[0]);
    }

    public static String getOptionLabel(Resources resources, int stateId, int argIndex) {
        return ResourceUtil.getString(resources, getStateSpec(stateId).getArgLabelResId(argIndex), new Object[0]);
    }

    /**
     * Returns the number as text, except for state 106, argument 2, when the value equals that
     * argument's maximum, which shows string 1931. For example, with maximum M, value M gives that
     * string and M-1 gives "M-1". getOptionCount runs first and reads statesById, so plugin ids
     * throw before the test.
     */
    public static String getOptionValueLabel(Resources resources, int stateId, int argIndex, int value) {
        int optionCount = getOptionCount(stateId, argIndex);
        return (stateId != 106 || argIndex != 2 || value != optionCount) ? Integer.toString(value) : ResourceUtil.getString(resources, 1931, new Object[0]);
    }

    /**
     * Replaces the whole array on each call, so names follow the context's current locale.
     */
    public static void loadStateNames(Context context) {
        stateNames = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            stateNames[i] = ResourceUtil.getContextString(context, states[i].getNameResId(), new Object[0]);
        }
    }

    /**
     * Appends the built-in specs first, then the plugin condition specs, to the same list.
     */
    public static void addStateSpecs(Context context, ExportSpec exportSpec, boolean includeHidden, List list) {
        StateListBuilder.addFeatureSpecs(context, exportSpec, FeatureKind.FeatureState, stateNames, "sh", states, includeHidden, list);
        BundleUtil2.addPluginSpecs(context, exportSpec, ActionCategory.Condition, FeatureKind.FeatureStatePlugin, list);
    }

    /**
     * Rebuilds the set only on the first call or when force is true. A fresh set replaces the old
     * one, so states that became available drop out. Dreaming (175) can be added by two checks,
     * and the HashSet keeps it once.
     */
    public static synchronized void updateUnavailableStates(Context context, boolean force) {
        boolean hasCalendar = false;
        // If the package manager is null, hasCalendar stays false, so state 5 is hidden while the
        // checks for 147 and 175 are skipped.
        if (unavailableStates == null || force) {
            unavailableStates = new HashSet();
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // One installed calendar provider is enough to keep state 5.
                for (int i = 0; i < CalendarUtils.getProviderCount(); i++) {
                    if (CalendarUtils.isProviderInstalled(packageManager, i)) {
                        hasCalendar = true;
                    }
                }
                if (!FileUtil.supportsUnreadMessages(packageManager)) {
                    unavailableStates.add(Integer.valueOf(147));
                }
                // no dream service installed means no dreaming state
                Intent intent = new Intent("android.service.dreams.DreamService");
                intent.addCategory("android.intent.category.DEFAULT");
                if (FileUtil.isEmpty(packageManager.queryIntentServices(intent, 0))) {
                    unavailableStates.add(Integer.valueOf(175));
                }
            }
            // States 3, 2 and 4 all depend on Bluetooth being available.
            if (!BluetoothHelper.isAvailable(context)) {
                unavailableStates.add(Integer.valueOf(3));
                unavailableStates.add(Integer.valueOf(2));
                unavailableStates.add(Integer.valueOf(4));
            }
            int sdkVersion = FileUtil.getSdkVersion();
            if (sdkVersion < 17) {
                unavailableStates.add(Integer.valueOf(154));
                unavailableStates.add(Integer.valueOf(175));
            }
            // The NFC adapter is queried only on API 18 and above. Below that, state 195 is hidden
            // without a query.
            if (sdkVersion < 18) {
                unavailableStates.add(Integer.valueOf(195));
            } else {
                NfcManager nfcManager = (NfcManager) context.getSystemService("nfc");
                if (nfcManager == null || nfcManager.getDefaultAdapter() == null) {
                    unavailableStates.add(Integer.valueOf(195));
                }
            }
            if (!hasCalendar) {
                unavailableStates.add(Integer.valueOf(5));
            }
            // Each missing sensor type hides exactly one state.
            if (!FileUtil.hasSensor(context, Sensor.TYPE_ACCELEROMETER)) {
                unavailableStates.add(Integer.valueOf(120));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_PROXIMITY)) {
                unavailableStates.add(Integer.valueOf(125));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_LIGHT)) {
                unavailableStates.add(Integer.valueOf(103));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_PRESSURE)) {
                unavailableStates.add(Integer.valueOf(104));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE)) {
                unavailableStates.add(Integer.valueOf(180));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY)) {
                unavailableStates.add(Integer.valueOf(185));
            }
            if (!FileUtil.hasSensor(context, Sensor.TYPE_MAGNETIC_FIELD)) {
                unavailableStates.add(Integer.valueOf(106));
            }
            // A missing telephony service hides states 40, 7 and 145. A missing Wi-Fi service
            // hides only 170.
            if (ServiceLocator.getSystemService(context, "phone", "StateSpecs", "initUnavail") == null) {
                unavailableStates.add(Integer.valueOf(40));
                unavailableStates.add(Integer.valueOf(7));
                unavailableStates.add(Integer.valueOf(145));
            }
            if (ServiceLocator.getSystemService(context, "wifi", "StateSpecs", "initUnavail") == null) {
                unavailableStates.add(Integer.valueOf(170));
            }
        }
    }

    /**
     * Writes one element per built-in state in stateIds order. It needs loadStateNames first, for
     * the name attribute.
     */
    public static void writeStates(Resources resources, boolean detailed, StringBuilder sb) {
        Iterator it = stateIds.iterator();
        while (it.hasNext()) {
            Integer num = (Integer) it.next();
            int argCount = getStateSpec(num.intValue()).getArgCount();
            EventSpecs.writeEventTag(sb, "state", num.intValue(), getStateNameById(num.intValue()), argCount, null);
            // A state without arguments gets a self-closing tag. Otherwise the tag stays open for
            // the argument entries and is closed after the loop.
            if (argCount > 0) {
                sb.append(">");
            } else {
                sb.append("/>\n");
            }
            for (int i = 0; i < argCount; i++) {
                int optionType = getOptionType(num.intValue(), i);
                String typeName = ParamBits.getTypeName(optionType);
                String argKind = typeName;
                String[] optionNames = null;
                // A type-0 argument becomes "option" when getOptionNames has a list for it, and
                // "valueOrVariable" otherwise. Other types keep their ParamBits type name.
                if (optionType == 0) {
                    optionNames = getOptionNames(resources, num.intValue(), i);
                    if (optionNames != null) {
                        argKind = "option";
                    } else {
                        argKind = "valueOrVariable";
                        optionNames = null;
                    }
                }
                String optionLabel = getOptionLabel(resources, num.intValue(), i);
                int optionType2 = getOptionType(num.intValue(), i);
                // isOptionFlagged and isOptionAvailable both test ParamBits.isFlagSet on the
                // argument spec. The boolean is therefore true for type 0 or type 1 arguments
                // whose flag is clear, and false for every other type.
                EventSpecs.writeArg(sb, i, optionLabel, typeName, argKind, optionNames, (optionType2 == 0 && !isOptionFlagged(num.intValue(), i)) || (optionType2 == 1 && !isOptionAvailable(num.intValue(), i)), getStateSpec(num.intValue()).getArgDefault(i));
            }
            if (argCount > 0) {
                sb.append("\n</state>\n");
            }
        }
    }

    /**
     * Lists built-in ids first, then plugin condition ids.
     */
    public static void writeStateStubs(StringBuilder sb) {
        ArrayList ids = new ArrayList();
        ids.addAll(stateIds);
        for (int i = 0; i < BundleUtil2.getPluginCount(ActionCategory.Condition); i++) {
            ids.add(Integer.valueOf(BundleUtil2.getPluginIdAt(ActionCategory.Condition, i)));
        }
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            Integer num = (Integer) it.next();
            // Only plugin ids get a name attribute. Built-in states get null.
            EventSpecs.writeOpenTag(sb, "state", num.intValue(), isPluginState(num.intValue()) ? getStateNameById(num.intValue()) : null);
            sb.append("/>\n");
        }
    }

    /**
     * Skips states in category 90, but no table entry has that category, so all 37 names are
     * returned in case-sensitive String order.
     */
    public static List getSortedStateNames() {
        List sortedNames = new ArrayList();
        int i = 0;
        for (String name : stateNames) {
            if (states[i].categoryId != 90) {
                sortedNames.add(name);
            }
            i++;
        }
        Collections.sort(sortedNames);
        return sortedNames;
    }

    /**
     * Searches the built-in names and the plugin condition names together.
     */
    public static List findStateNames(String text) {
        return FileUtil.filterMatching(FileUtil.concat(new String[][]{stateNames, BundleUtil2.getPluginNames(ActionCategory.Condition)}), text);
    }

    /**
     * Reorders the categories and then the state ids. Positions used by getIndexedStateId,
     * getListedValue and getStateOptionCount change after this call.
     */
    public static void sortStates(Context context) {
        StateOrder.applyOrder(context, 85, 90, orderedKeys, stateResIds);
        Collections.sort(stateIds, new StateIdComparator());
    }

    /**
     * Returns false for plugin ids, even though getStateSpec returns a spec for them.
     */
    public static boolean hasState(int stateId) {
        return statesById.containsKey(Integer.valueOf(stateId));
    }

    public static boolean isOptionAvailable(int stateId, int argIndex) {
        return ParamBits.isFlagSet(getStateSpec(stateId).getArgSpec(argIndex));
    }

    /**
     * Each case supplies either a ready string list or an array resource id, where -1 means none.
     * States with no case return null, which writeStates turns into "valueOrVariable". Only states
     * 150 and 106 check argIndex, and both match argument 0 only. For example, 106 with argument 1
     * returns null.
     */
    public static String[] getOptionNames(Resources resources, int stateId, int argIndex) {
        String[] names;
        int arrayRes;
        if (stateId == 150 && argIndex == 0) {
            names = USBHandler.getUsbClassNames(resources);
            arrayRes = -1;
        } else if (stateId == 40) {
            names = ResourceUtil.getStrings(resources, new int[]{1679, 149, 1931});
            arrayRes = -1;
        } else if (stateId == 80) {
            names = null;
            arrayRes = 84;
        } else if (stateId == 4) {
            names = BluetoothHelper.getOptionNames(resources);
            arrayRes = -1;
        } else if (stateId == 122) {
            names = null;
            arrayRes = 38;
        } else if (stateId == 123 || stateId == 2 || stateId == 195) {
            names = ResourceUtil.getStrings(resources, new int[]{1523, 1396});
            arrayRes = -1;
        } else if (stateId == 106 && argIndex == 0) {
            names = ResourceUtil.getStrings(resources, new int[]{511});
            arrayRes = -1;
        } else if (stateId == 10) {
            names = null;
            arrayRes = 67;
        } else if (stateId == 120) {
            names = null;
            arrayRes = 68;
        } else if (stateId == 30) {
            names = null;
            arrayRes = 29;
        } else if (stateId == 5) {
            names = null;
            arrayRes = 23;
        } else if (stateId == 105) {
            names = null;
            arrayRes = 88;
        } else if (stateId == 147) {
            names = null;
            arrayRes = 12;
        } else {
            arrayRes = -1;
            names = null;
        }
        // The array resource is loaded only when no direct list was built.
        if (names == null && arrayRes != -1) {
            names = ResourceUtil.getStringArray(resources, arrayRes);
        }
        return names;
    }

    public static String getStateDescription(int stateId) {
        return ((StateSpec) statesById.get(stateId)).getDescription();
    }

    public static boolean isOptionFlagged(int stateId, int argIndex) {
        return ParamBits.isFlagSet(getStateSpec(stateId).getArgSpec(argIndex));
    }

    public static String getOptionText(int stateId, int argIndex) {
        return ParamBits.getText(getStateSpec(stateId).getArgSpec(argIndex));
    }

    // ids from 1000 upwards belong to plugin conditions
    public static boolean isPluginState(int stateId) {
        return stateId >= 1000;
    }

    /**
     * Reads statesById directly, so it works only for built-in ids.
     */
    public static int getOptionCount(int stateId, int argIndex) {
        return ParamBits.getMaxValue(((StateSpec) statesById.get(stateId)).getArgSpec(argIndex));
    }

    /**
     * Scans the table linearly and returns the name at the matching index. It returns null for an
     * unknown id below 1000.
     */
    public static String getStateNameById(int stateId) {
        if (stateId < 1000) {
            for (int i = 0; i < states.length; i++) {
                if (states[i].id == stateId) {
                    return stateNames[i];
                }
            }
            return null;
        }
        return BundleUtil2.getPluginName(ActionCategory.Condition, stateId);
    }

    public static int getOptionFlag(int stateId, int argIndex) {
        return ParamBits.getFlags(((StateSpec) statesById.get(stateId)).getArgSpec(argIndex));
    }

    /**
     * Returns null for an unknown id below 1000.
     */
    public static StateSpec getStateSpec(int stateId) {
        return stateId < 1000 ? (StateSpec) statesById.get(Integer.valueOf(stateId)) : pluginState;
    }

    public static String getStateDetail(int stateId) {
        return getStateSpec(stateId).getDetail();
    }

    /**
     * Returns true when the argument's maximum is at most 1000. It also returns true for every
     * argument of state 104, and for arguments 1 and 2 of state 106, whatever their maximum.
     */
    public static boolean isOptionLocal(int stateId, int argIndex) {
        return getOptionCount(stateId, argIndex) <= 1000 || stateId == 104 || (stateId == 106 && (argIndex == 1 || argIndex == 2));
    }

    public static int getOptionType(int stateId, int argIndex) {
        return getStateSpec(stateId).getArgType(argIndex);
    }

    /**
     * Before the first probe the set is null, so every state counts as available.
     */
    public static synchronized boolean isStateAvailable(int stateId) {
        return unavailableStates == null || !unavailableStates.contains(Integer.valueOf(stateId));
    }

    /**
     * Returns a category id taken from orderedKeys, not a state id.
     */
    public static int getIndexedStateId(int index) {
        return ((Integer) orderedKeys.get(index)).intValue();
    }

    /**
     * For the plugin category (50), index selects a plugin condition. For any other category, it
     * indexes that category's list of built-in states.
     */
    public static int getListedValue(int categoryIndex, int index) {
        int intValue = ((Integer) orderedKeys.get(categoryIndex)).intValue();
        if (intValue == 50) {
            return BundleUtil2.getPluginIdAt(ActionCategory.Condition, index);
        }
        return ((Integer) ((List) optionIdsByType.get(Integer.valueOf(intValue))).get(index)).intValue();
    }

    /**
     * Gives the item count for the category at that position, using the plugin count for category
     * 50.
     */
    public static int getStateOptionCount(int categoryIndex) {
        int intValue = ((Integer) orderedKeys.get(categoryIndex)).intValue();
        return intValue == 50 ? BundleUtil2.getPluginCount(ActionCategory.Condition) : ((List) optionIdsByType.get(Integer.valueOf(intValue))).size();
    }

    public static int getIconRes(int categoryId) {
        return ((Integer) iconResByType.get(Integer.valueOf(categoryId))).intValue();
    }
}
