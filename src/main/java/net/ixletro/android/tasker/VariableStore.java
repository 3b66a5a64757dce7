/*
 * Keeps the values of named variables in three places: globals persist as strings in a private
 * SharedPreferences file, locals live in a Bundle the caller passes in, and built-ins listed in
 * builtinNames are computed on request from system services. isLocalName picks the place from
 * letter case alone. resolveVariables substitutes references in text, using resolveIndirectName
 * for %%name pointers, expandRangeSpec for array references and getValueOfVar for built-ins.
 * Arrays are numbered names like %arr1, %arr2 that the count, pop and insert helpers find by
 * prefix. Stores and clears send VSETUM or VCLEARUM intents, and activeIndices records monitored
 * built-ins that text refers to.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only holder: all state is class-level, so cachedValues, activeIndices, the last location
 * fixes, timeOffset and taskerTitle are shared by every caller in the process.
 */
public final class VariableStore {
    /**
     * Every stored name must start with this character; storeVariable logs and ignores any name
     * that does not, and collectMatches adds it to matches that lack it.
     */
    public static final char prefixChar = "%".charAt(0);


    /**
     * Indexed directly by TelephonyManager.getSimState(), whose constants 0 through 5 run from
     * unknown to ready in this order; getValueOfVar logs any state outside the array instead of
     * indexing it.
     */
    private static final String[] simStateNames = {
        "unknown",
        "absent",
        "pinrequired",
        "pukrequired",
        "netlocked",
        "ready",
    };

    /**
     * Maps each %VOL* built-in name to its AudioManager stream; getValueOfVar checks this map
     * before the numeric index branches, and findVolumeNameByStream searches it backwards from
     * stream to name.
     */
    private static final Map volumeStreams;
    static {
        volumeStreams = new HashMap();
        volumeStreams.put("%VOLA", AudioManager.STREAM_ALARM);
        volumeStreams.put("%VOLC", AudioManager.STREAM_VOICE_CALL);
        volumeStreams.put("%VOLM", AudioManager.STREAM_MUSIC);
        volumeStreams.put("%VOLN", AudioManager.STREAM_NOTIFICATION);
        volumeStreams.put("%VOLR", AudioManager.STREAM_RING);
        volumeStreams.put("%VOLS", AudioManager.STREAM_SYSTEM);
        volumeStreams.put("%VOLD", AudioManager.STREAM_DTMF);
    }


    /**
     * Last fixes seen by updateGpsFix and updateNetworkFix; null until the first fix, and set back
     * to null by any update that gets no fix, which makes the next fix broadcast as if it were the
     * first.
     */
    private static Location lastGpsLocation = null;
    private static Location lastNetworkLocation = null;


    /**
     * Passed as maxPriority by putVarNamesExtra when collecting names from the profile data
     * source.
     */
    private static final int VARS_LOCAL                 = -2;

    /**
     * Sentinel modes for countVariables's valuesWanted: -6 asks for the highest element number and
     * -5 for the lowest; any other value, -7 included, counts elements. expandRangeSpec reuses
     * them as start values for "#<", "#>" and "#".
     */
    private static final int VARS_ARRAY_END_NUMBER      = -6;
    private static final int VARS_ARRAY_START_NUMBER    = -5;
    private static final int VARS_ARRAY_CLEAR           = -7;



    /**
     * Milliseconds added to a GPS fix time to produce %LOCTMS; Long.MAX_VALUE means no offset is
     * known yet, and getValueOfVar then leaves %LOCTMS at its default. volatile because
     * setTimeOffset writes it without the class lock.
     */
    private static volatile long timeOffset = Long.MAX_VALUE;



    /**
     * Matches one or more % signs, then a body of at least three word characters whose first and
     * last are not underscores, so "%abc" and "%a_b" match while "%ab" does not. It never takes a
     * "(" suffix, so an array reference contributes only its base name.
     */
    private static Pattern simpleVarPattern =
        Pattern.compile("%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]]", 0);


    /**
     * Same name rule plus an optional, lazily matched parenthesised suffix with no inner
     * parentheses, so "%arr(2:4)" matches whole, while a search over "%arr(f(x))" yields only
     * "%arr".
     */
    private static Pattern argVarPattern =
        Pattern.compile(
                "%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](\\([^()]*?\\))?",
                0);

    /**
     * Like argVarPattern but also takes up to two backslashes in front, so resolveVariables can
     * tell an escaped "\%name" from a literal backslash followed by a reference, "\\%name".
     */
    private static Pattern escapedVarPattern =
        Pattern.compile("\\\\{0,2}%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](\\([^()]*?\\))?",  0);



    /**
     * A name's position here is its built-in index, used by cachedValues, triggerIndices,
     * listedIndices, nameForIndex and the numeric branches of getValueOfVar; for example 2 is
     * %BATT and 59 is %MTRACK. Inserting or reordering entries shifts every index, and
     * R.array.builtin_var_names is read with the same indices, so both arrays must stay parallel.
     */
    private static final String[] builtinNames = {
        "%AIR",
        "%AIRR",
        "%BATT",
        "%BLUE",
        "%CALS",
        "%CALTITLE",
        "%CALDESCR",
        "%CALLOC",
        "%CDATE",
        "%CNAME",
        "%CNUM",
        "%CTIME",
        "%CODATE",
        "%CODUR",
        "%CONAME",
        "%CONUM",
        "%COTIME",
        "%CELLID",
        "%CELLSIG",
        "%CELLSRV",
        "%CLIP",
        "%CPUFREQ",
        "%CPUGOV",
        "%DATE",
        "%DAYM",
        "%DAYW",
        "%DEVID",
        "%DEVMAN",
        "%DEVMOD",
        "%DEVPROD",
        "%DEVTID",
        "%BRIGHT",
        "%DTOUT",
        "%EFROM",
        "%ECC",
        "%ESUBJ",
        "%EDATE",
        "%ETIME",
        "%MEMF",
        "%GPS",
        "%HTTPR",
        "%HTTPD",
        "%HTTPL",
        "%HUMIDITY",
        "%IMETHOD",
        "%INTERRUPT",
        "%KEYG",
        "%LAPP",
        "%FOTO",
        "%LIGHT",
        "%LOC",
        "%LOCACC",
        "%LOCALT",
        "%LOCSPD",
        "%LOCTMS",
        "%LOCN",
        "%LOCNACC",
        "%LOCNTMS",
        "%MFIELD",
        "%MTRACK",
        "%MUTED",
        "%NIGHT",
        "%NTITLE",
        "%PNUM",
        "%PRESSURE",
        "%PACTIVE",
        "%PENABLED",
        "%ROAM",
        "%ROOT",
        "%SCREEN",
        "%SDK",
        "%SILENT",
        "%SIMNUM",
        "%SIMSTATE",
        "%SPHONE",
        "%SPEECH",
        "%TRUN",
        "%TNET",
        "%SMSRF",
        "%SMSRN",
        "%SMSRB",
        "%SMSRD",
        "%MMSRS",
        "%SMSRT",
        "%TEMP",
        "%TIME",
        "%TIMEMS",
        "%TIMES",
        "%UIMODE",
        "%UPS",
        "%VOICE",
        "%VOLA",
        "%VOLC",
        "%VOLD",
        "%VOLM",
        "%VOLN",
        "%VOLR",
        "%VOLS",
        "%WIFII",
        "%WIFI",
        "%WIMAX",
        "%WIN",
    };


    /**
     * One slot per built-in, in builtinNames order; setCachedValue and getCachedValue index it
     * directly, so an index outside 0 to 101 throws ArrayIndexOutOfBoundsException.
     */
    private static String[] cachedValues = new String[builtinNames.length];

    /**
     * Name-to-index lookup filled by the static block below and read by getBuiltinIndex and
     * isBuiltinVar; it holds only the names of builtinNames, so "%priority" and "%LOCPRV" are
     * absent.
     */
    public static Map builtinIndex;

    /**
     * Built-ins whose mention in text makes scanPatternForUsed report them, for example 39 %GPS,
     * 47 %LAPP, 59 %MTRACK and 101 %WIN; FileUtil.indexOf searches this array by value.
     */
    private static int[] triggerIndices = new int[]
        { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 39, 43,
            58, 62, 59, 78, 79, 80, 81, 82, 83, 47, 49, 64,
            77, 84, 88, 101 };

    /**
     * Built-in indices offered when addSortedVarNames is asked for listed ones only, and the only
     * built-ins isUsableName accepts; ArrayList.contains makes each check a linear scan.
     */
    private static List listedIndices;

    /**
     * Cached result of checkSignature; null until its first call.
     */
    private static Boolean signatureValid = null;

    /**
     * Title remembered by reportTitle when setVariable is true and dropped by updateTaskerPlaying;
     * volatile so a write from one thread is seen by the next reader.
     */
    private static volatile String taskerTitle = null;


    static {

        // Must run after builtinNames is assigned, which the textual order of static initializers
        // guarantees; each name maps to its array position, for example "%AIR" to 0.
        builtinIndex = new HashMap();
        for (int i = 0; i < builtinNames.length; i++)
            builtinIndex.put(builtinNames[i], i);


        // Insertion order here does not matter to addSortedVarNames, which places each description
        // at its sorted position.
        listedIndices = new ArrayList();

        listedIndices.add(0);
        listedIndices.add(3);


        listedIndices.add(8);

        listedIndices.add(9);
        listedIndices.add(10);
        listedIndices.add(11);
        listedIndices.add(12);
        listedIndices.add(13);
        listedIndices.add(14);
        listedIndices.add(15);
        listedIndices.add(16);

        listedIndices.add(17);

        listedIndices.add(18);
        listedIndices.add(19);
        listedIndices.add(20);

        listedIndices.add(39);

        // 33 to 37 are %EFROM, %ECC, %ESUBJ, %EDATE and %ETIME.
        listedIndices.add(33);
        listedIndices.add(34);
        listedIndices.add(35);
        listedIndices.add(36);
        listedIndices.add(37);

        listedIndices.add(40);
        listedIndices.add(41);
        listedIndices.add(42);
        listedIndices.add(43);
        listedIndices.add(45);

        listedIndices.add(49);
        listedIndices.add(50);
        listedIndices.add(51);
        listedIndices.add(52);
        listedIndices.add(53);
        listedIndices.add(54);
        listedIndices.add(55);
        listedIndices.add(56);
        listedIndices.add(57);
        listedIndices.add(58);
        listedIndices.add(59);
        listedIndices.add(62);
        listedIndices.add(64);
        listedIndices.add(65);
        listedIndices.add(66);
        listedIndices.add(69);
        listedIndices.add(71);
        listedIndices.add(75);
        listedIndices.add(76);
        listedIndices.add(77);
        listedIndices.add(84);

        // 78 to 83 are %SMSRF through %SMSRT, the range hasActiveRangeA checks.
        listedIndices.add(78);
        listedIndices.add(79);
        listedIndices.add(80);
        listedIndices.add(81);
        listedIndices.add(82);
        listedIndices.add(83);


        listedIndices.add(88);
        listedIndices.add(99);

        // 90 to 97 are %VOICE and the seven %VOL* names.
        listedIndices.add(90);
        listedIndices.add(91);
        listedIndices.add(92);
        listedIndices.add(93);
        listedIndices.add(94);
        listedIndices.add(95);
        listedIndices.add(96);
        listedIndices.add(97);

        listedIndices.add(101);
    }

    /**
     * Scans every key of the bundle (local names) or of the store (global names) that is longer
     * than varName and starts with it, and treats the rest of the key as an element number when
     * FileUtil.parseInteger accepts it. Example with keys %arr1, %arr3, %arr10 and %arrx: start
     * mode gives 1, end mode gives 10, and any other mode counts 3.
     */
    public static synchronized int countVariables(Context context, String varName, int valuesWanted, Bundle localScope) {

        int rval = 0;

        boolean local = isLocalName(varName);

        // Starting at Integer.MAX_VALUE lets the loop keep the minimum, and the reset below turns
        // an empty array into 0; a local name with a null bundle skips the whole block, so start
        // mode then returns Integer.MAX_VALUE and the other modes 0.
        if (valuesWanted == VARS_ARRAY_START_NUMBER)
            rval = Integer.MAX_VALUE;

        if (!local || (localScope != null)) {

            int nameLength = varName.length();

            // A global lookup reads the whole store with getAll() on every call, so its cost grows
            // with the number of stored variables.
            for (String name : local ? localScope.keySet() : getVarPrefs(context).getAll().keySet()) {
                if (name.length() > nameLength && name.startsWith(varName)) {
                    String varNumStr = name.substring(nameLength);

                    // Keys whose remainder is not an integer, such as %arrow for base %arr, are
                    // skipped.
                    Integer varNum = FileUtil.parseInteger(varNumStr);
                    if (varNum != null) {

                        if (valuesWanted == VariableStore.VARS_ARRAY_START_NUMBER) {
                            if (varNum < rval) rval = varNum;

                        } else if (valuesWanted == VARS_ARRAY_END_NUMBER) {
                            if (varNum > rval) rval = varNum;

                        } else
                            rval++;
                    }
                }
            }

            if ((valuesWanted == VariableStore.VARS_ARRAY_START_NUMBER) && rval == Integer.MAX_VALUE) {
                rval = 0;
            }
        }

        return rval;
    }

    /**
     * Every global read and write goes through this one private preferences file, so the set of
     * global variables is exactly its key set.
     */
    public static SharedPreferences getVarPrefs(Context context) {
        return context.getSharedPreferences(AppConfig.VARS_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "%UNKNOWNVAR" and logs an error for any index outside the array; that name is not in
     * builtinIndex, so later lookups treat it as an ordinary global.
     */
    public static String nameForIndex(int i) {
        String retVal = "%UNKNOWNVAR";

        if (i >= builtinNames.length) TaskerLog.logError("Variables", "variable index " + i + " too large");
        else if (i < 0) TaskerLog.logError("Variables", "variable index " + i + " < 0");
        else retVal = builtinNames[i];

        return retVal;
    }

    /**
     * Resolves references in the given text without zero substitution, so for a single unset name
     * such as "%foo" the result is the text "%foo" itself rather than null or empty.
     */
    public static synchronized String getVariableValue(Context ctx, String untrimmedValue, Bundle dataScope) {
        return getVariableText(ctx, untrimmedValue, false, dataScope);
    }

    /**
     * Turns a single-element reference into a plain element name: "%arr(3)" becomes "%arr3",
     * "%arr(<)" and "%arr(>)" use the highest and lowest stored numbers, and "%arr(%idx)" uses the
     * integer value of %idx. Names without a suffix pass through unchanged; anything still indexed
     * afterwards, such as "%arr(2:4)", yields null with a warning.
     */
    public static String resolveArrayIndex(Context ctx, String varName, Bundle dataScope, String tag) {

        if (isIndexedArrayRef(varName)) {
            Integer varNum = null;

            // The last "(" separates base and suffix, and the suffix runs up to the final
            // character, which isVarNameFull has already required to be ")".
            int bktPos = varName.lastIndexOf("(");
            if (bktPos != -1) {
                String innards = varName.substring(bktPos+1, varName.length()-1);

                String baseName = varName.substring(0, bktPos);

                // An empty array makes countVariables return 0, so "%arr(<)" with no elements
                // becomes "%arr0"; an index variable that is unset or not numeric also gives 0
                // through getIntValue.
                if (innards.startsWith(">"))
                    varNum = countVariables(ctx, baseName, VARS_ARRAY_START_NUMBER, dataScope);

                else if (innards.startsWith("<"))
                    varNum = countVariables(ctx, baseName, VARS_ARRAY_END_NUMBER, dataScope);

                else if (TextUtils.isDigitsOnly(innards))
                    varNum = FileUtil.parseInteger(innards);

                else if (isSimpleVarName(innards))
                    varNum = getIntValue(ctx, innards, dataScope);

                // A null or negative number leaves the reference unchanged, so the check below
                // rejects it.
                if (varNum != null && varNum >= 0)
                    varName = baseName + varNum;
            }
        }

        if (isIndexedArrayRef(varName)) {
            TaskerLog.logWarn("Variables", "rsir: " + tag + ": complex array reference: " + varName);
            varName = null;
        }

        return varName;
    }

    // Follows %%name indirection; the name is returned unchanged when it is not double-prefixed.
    public static synchronized String resolveIndirectName(Context ctx, String name, Bundle dataScope, boolean doWarnings, String tag) {
        // Example: with %ptr holding "abc", "%%ptr" resolves to "%abc" in one round; a value that
        // itself starts with "%" keeps the name double-prefixed, and the loop follows the next
        // link.
        String newName = name;
        String lastName = null;

        boolean wasIndirect = false;
        while (isDoublePrefixed(newName)) {
            wasIndirect = true;

            String embeddedVar = dropFirstChar(newName);
            newName = getVariableValue(ctx, embeddedVar, dataScope);

            if (newName != null) {
                newName = "%" + newName;

                // Only the previous round's name is compared, which catches a link pointing to
                // itself: with %ptr unset its value reads back as "%ptr", giving "%%ptr" twice,
                // and the second round returns null.
                if (newName.equals(lastName)) {
                    TaskerLog.logConditionalInfo("Variables", doWarnings, tag + ": " + name + ": stuck in loop at " + newName);
                    newName = null;
                }

                else if (!isVarNameFull(newName)) {
                    TaskerLog.logConditionalInfo("Variables", doWarnings, tag + ": " + name + ": invalid variable name at " + newName);
                    newName = null;

                } else if (isBuiltinVar(newName)) {
                    TaskerLog.logConditionalInfo("Variables", doWarnings, tag + ": " + name + ": refusing to modify built-in variable " + newName);
                    newName = null;
                }

                if (newName != null)
                    lastName = newName;
            }
        }

        // Logs only for double-prefixed input, showing the original and the final name, which may
        // be null.
        if (wasIndirect)
            TaskerLog.logInfo("Variables", "prefix resolution: |" + name + "| -> |" + newName + "|");

        return newName;
    }


    /**
     * Reads a global as a string; if the key holds another type, getString throws
     * ClassCastException and the fallback finds the raw value in getAll() and uses its toString(),
     * so a stored Integer 5 comes back as "5".
     */
    private static synchronized String getStoredValue(Context context, String name, String resultForUnknown) {
        String retVal = null;


        SharedPreferences prefs = getVarPrefs(context);
        try {
            retVal = prefs.getString(name, resultForUnknown);
        } catch (ClassCastException cce) {
            Object val = null;
            for (Map.Entry entry : prefs.getAll().entrySet()) {
                String thisName = (String) entry.getKey();
                if (thisName.equals(name)) {
                    val = entry.getValue();
                    break;
                }
            }
            // When the scan finds no non-null value for the key, the default is returned with a
            // warning.
            if (val == null) {
                retVal = resultForUnknown;
                TaskerLog.logWarn("Variables", "getStoredValue: " + name + " cce: value null, return default " + resultForUnknown);
            } else {
                retVal = val.toString();
                TaskerLog.logWarn("Variables", "getStoredValue: " + name + ": cce: value is a " + val.getClass().getName() + " (" + val + ")");
            }
        }

        return retVal;
    }

    /**
     * Applies indirection first, then reads a local from the bundle or a global through
     * getValueOfVar, which also computes built-ins. A local returns the default when the bundle is
     * null or lacks the key, and a failed indirection returns the default too.
     */
    public static synchronized String getValueOrDefault(Context ctx, String name, String defaultVal, boolean doWarnings,
            Bundle dataScope) {
        String rval = defaultVal;

        String indirectName = resolveIndirectName(ctx, name, dataScope, doWarnings, "getValueLOrG");

        if (indirectName != null) {
            if (isLocalName(indirectName)) {
                // containsKey guards the missing case; a key present with a null value makes the
                // result null rather than the default.
                if (dataScope != null && dataScope.containsKey(indirectName))
                    rval = dataScope.getString(indirectName);

            } else {
                rval = getValueOfVar(ctx, indirectName, defaultVal);
            }
        }

        return rval;
    }


    /**
     * Thin wrapper that fixes localsOnly to false and doWarnings to true; zeroUndef turns unset
     * plain references into "0".
     */
    public static synchronized String getVariableText(Context ctx, String formatText, boolean zeroUndef, Bundle dataScope) {
        return resolveVariables(ctx, formatText, zeroUndef, false, true, dataScope);
    }



    /**
     * Maps a label to a name body: every character outside ASCII letters, digits and underscore
     * becomes "_", a leading "_" or digit gets "a" in front and a trailing "_" gets "a" appended.
     * Example: "2 cats!" becomes "2_cats_", then "a2_cats_", then "a2_cats_a". The input must be
     * non-empty, since charAt(0) throws otherwise.
     */
    public static final String toSafeName(String input) {
        String rval = input;


        rval = rval.replaceAll("[^\\w0-9_]",  "_");

        char c = rval.charAt(0);
        if (c == '_' || Character.isDigit(c))
            rval = "a" + rval;

        c = rval.charAt(rval.length() - 1);
        if (c == '_')
            rval = rval + "a";

        return rval;
    }

    public static String boolToOnOff(boolean val) { return val ? "on" : "off"; }

    /**
     * Stored globals that are neither built-ins nor names ending in a digit, plus each extra name
     * not already stored, all sorted by UserVarComparator. The reverse loop with add(0) puts the
     * extras ahead of the stored names in their given order before sorting; duplicates within
     * extraNames are kept.
     */
    public static synchronized ArrayList getSortedVarNames(Context ctx, List extraNames) {
        ArrayList names = new ArrayList();

        Set varNames = getVarNames(ctx, false, false);
        names.addAll(varNames);

        if (extraNames != null) {
            for (int i = extraNames.size() - 1; i >= 0; i--) {
                String name = (String) extraNames.get(i);
                if (!varNames.contains(name)) {
                    names.add(0, name);
                }
            }
        }

        sortUserVars(names);
        return names;
    }

    /**
     * Gathers names from the profile data source up to maxPriority, adds those for the task's
     * scope id and those the task itself collects, then any extra names, and returns them as a
     * list sorted by UserVarComparator; the Set collapses duplicates before conversion.
     */
    private static synchronized ArrayList collectVarNames(Context context, ProfileDataSource pds, int maxPriority, Task localTask, Collection additionalVarNames) {

        PackageManager packMan = context.getPackageManager();


        Set names = pds.getVariableNames(maxPriority, false);

        if (localTask != null) {
            pds.addVariableNames(localTask.getScopeId(), maxPriority, names);
            localTask.collectVariableNames(false, names, true, false, true);
        }

        if (additionalVarNames != null) {
            Iterator i = additionalVarNames.iterator();
            while (i.hasNext())
                names.add(i.next());
        }

        ArrayList rval = FileUtil.toList(names);
        sortUserVars(rval);

        return rval;
    }

    /**
     * Returns the values of the numbered elements of baseName (integer suffix other than 0), in
     * natural number order when numSort is set and in key-set order otherwise, optionally deleting
     * them. Local arrays need a non-null dataScope; global deletions are batched in one editor and
     * committed once, and no change is broadcast.
     */
    public static synchronized List takeListValues(Context context, String baseName, boolean numSort, boolean delete,
                                                   Bundle dataScope) {
        List valueList = new LinkedList();
        List names = getVarNamesWithPrefix(context, baseName, numSort, dataScope);
        boolean isLocal = isLocalName(baseName);

        SharedPreferences prefs = isLocal ? null : getVarPrefs(context);

        // The editor exists only for a global delete, so the commit below runs only in that case.
        SharedPreferences.Editor[] editor = new SharedPreferences.Editor[] { (prefs != null && delete) ? prefs.edit() : null };

        Iterator i = names.iterator();
        while (i.hasNext()) {
            String varName = (String) i.next();

            if (isLocal) {
                valueList.add(dataScope.getString(varName));
                if (delete) dataScope.remove(varName);

            } else {
                valueList.add(prefs.getString(varName, null));
                if (delete) editor[0].remove(varName);
            }
        }

        if (editor[0] != null) editor[0].commit();

        return valueList;
    }


    /**
     * Reads every stored key and filters it: includeBuiltins keeps built-in names and
     * includeNumbered keeps names ending in a digit, so with both false "%arr3" and "%BATT" are
     * dropped while "%Arr" stays.
     */
    public static synchronized Set getVarNames(Context ctx, boolean includeBuiltins, boolean includeNumbered) {
        Set names = new HashSet();

        Map m = getVarPrefs(ctx).getAll();

        Iterator i = m.entrySet().iterator();
        while (i.hasNext()) {

            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();

            if ((includeBuiltins || (!isBuiltinVar(name))) &&
                (includeNumbered || (!endsWithDigit(name)))) {
                names.add(name);
            }
        }

        return names;
    }

    /**
     * Forgets what scanPatternForUsed recorded, so later scans start from an empty set.
     */
    public static synchronized void clearActiveIndices() { activeIndices.clear(); }


    /**
     * The index is a built-in index as in builtinNames; nothing is validated or broadcast.
     */
    public static synchronized void setCachedValue(int index, String value) {
        cachedValues[index] = value;
    }

    /**
     * The offset is in milliseconds and is added to GPS fix times for %LOCTMS; passing
     * Long.MAX_VALUE marks it unknown again.
     */
    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }


    /**
     * Clears the built-in's stored key with includeBuiltins and fromUi set, so the key is removed
     * and a VCLEARUM intent is sent when it existed.
     */
    public static synchronized void clearBuiltinVar(Context ctx, int varIndex) {
        clearVariable(ctx, nameForIndex(varIndex), false, true, true, null);
    }

    /**
     * Stores the value under the built-in name as an ordinary global, committing at once and
     * broadcasting VSETUM.
     */
    public static synchronized void setBuiltinVar(Context ctx, int varIndex, String string) {
        storeVarWithTag(ctx, nameForIndex(varIndex), string, (String) null);
    }


    public static void registerVarReceiver(Context ctx, BroadcastReceiver varEventReceiver) {

        // These are the two actions broadcastVarChange sends, one for sets and one for clears,
        // each carrying the variable name under "vname".
        IntentFilter filter = new IntentFilter();

        filter.addAction("net.ixletro.android.tasker.VSETUM");
        filter.addAction("net.ixletro.android.tasker.VCLEARUM");

        // the app's own broadcasts: Android 14 wants a receiver's export flag
        ctx.registerReceiver(varEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Global names are removed and broadcast, and includeBuiltins is set, so built-in keys can be
     * cleared too. A local name with no bundle logs an error and removes a stored global with the
     * identical key if present.
     */
    public static synchronized void clearVar(Context ctx, String name) {
        clearVariable(ctx, name, false, true, true, null);
    }

    /**
     * Removes one element and shifts every higher element down by one. Example: %arr1=a, %arr2=b,
     * %arr3=c popped at 2 yields b, then %arr2=c and %arr3 is removed. A number above the highest
     * element is clamped to it.
     */
    public static synchronized void popArrayValue(Context context, String baseName, int elementNum, String outVariableName, Bundle dataScope) {

        int numElements = countVariables(context, baseName, VARS_ARRAY_END_NUMBER, dataScope);
        if (elementNum > numElements)
            elementNum = numElements;

        String nameToPop = baseName + String.valueOf(elementNum);

        boolean popisLocal = isLocalName(baseName);
        String returnValue = null;

        String nextName = null;

        if (popisLocal) {
            returnValue = dataScope.getString(nameToPop);
            dataScope.remove(nameToPop);

            // A missing element above the popped one removes the slot below it, so gaps move down
            // along with the values.
            for (int i = elementNum; i < numElements; i++) {
                nextName = baseName + String.valueOf(i + 1);
                String thisName = baseName + String.valueOf(i);

                String nextValue = dataScope.getString(nextName);

                if (nextValue == null)
                    dataScope.remove(thisName);
                else
                    dataScope.putString(thisName, nextValue);
            }

            // After the loop nextName is the old highest element, now copied one slot lower; it
            // stays null when the popped element was already the highest.
            if (nextName != null) dataScope.remove(nextName);

        } else {
            SharedPreferences prefs = getVarPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();

            // Reads go to prefs, which does not see the editor's pending changes before commit, so
            // each read returns the slot's value from before the pop.
            returnValue = prefs.getString(nameToPop, null);
            editor.remove(nameToPop);

            for (int i = elementNum; i < numElements; i++) {
                nextName = baseName + String.valueOf(i + 1);
                String thisName = baseName + String.valueOf(i);

                String nextValue = prefs.getString(nextName, null);

                if (nextValue == null)
                    editor.remove(thisName);
                else
                    editor.putString(thisName, nextValue);
            }

            if (nextName != null) editor.remove(nextName);

            editor.commit();
        }

        // An empty output name discards the value; a missing value clears the output variable
        // without a UI broadcast, and a found one is stored and broadcast.
        if (outVariableName.length() > 0) {
            if (returnValue == null) {
                clearVariable(context, outVariableName, false, false, true, dataScope);

            } else {
                storeVariable(context, outVariableName, returnValue, true, dataScope, "popArray");
            }
        }

        // For a local array the broadcast goes out only when the bundle carries %scene_name, as
        // broadcastVarChange requires.
        broadcastSetVarBundle(context, baseName, dataScope);
    }


    /**
     * Inserts a value at elementNum and moves later elements up one slot; a number beyond the
     * highest element appends at highest+1.
     */
    public static synchronized void insertArrayValue(Context context, String baseName, int elementNum,
            String value, boolean _httpImportScheme, Bundle dataScope) {

        int numElements = countVariables(context, baseName, VARS_ARRAY_END_NUMBER, dataScope);

        if (elementNum > numElements)
            elementNum = numElements + 1;

        boolean storeLocally = isLocalName(baseName);


        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        if (!(storeLocally)) {
            prefs = getVarPrefs(context);
            editor = prefs.edit();
        }

        // Shifts the following elements up until an empty slot (or the old end of the array) is reached.
        String valueToStore = value;
        int i = elementNum;
        // Each step stores the carried value and picks up the slot's old one. Example with
        // %arr1=a, %arr3=c and x inserted at 1: the default mode walks slots 1 to 4, giving x, a,
        // empty, c, while _httpImportScheme stops once an empty slot is filled, giving x, a, c.
        while ((_httpImportScheme && (valueToStore != null)) || (!_httpImportScheme && i <= numElements+1)) {
            String thisName = baseName + String.valueOf(i);
            String alt = null;
            if (storeLocally) {
                alt = dataScope.getString(thisName);
                if (valueToStore == null)
                    dataScope.remove(thisName);
                else
                    dataScope.putString(thisName, valueToStore);

            } else {
                // Reads come from prefs, which hides the pending edits, so every slot yields its
                // value from before the insert.
                alt = prefs.getString(thisName, null);
                if (valueToStore == null)
                    editor.remove(thisName);
                else
                    editor.putString(thisName, valueToStore);
            }
            valueToStore = alt;
            i++;
        }

        if (!storeLocally) editor.commit();

        // The broadcast names the slot written first, such as "%arr4" after an append to three
        // elements.
        broadcastSetVarBundle(context, baseName + elementNum, dataScope);
    }



    /**
     * Global names always go out; a local name goes out only when the bundle holds %scene_name,
     * and the scene travels as "sc". MonitorService.dispatchIntent receives every change sent,
     * while a second broadcast limited to this package follows only for non-built-in names.
     */
    private static void broadcastVarChange(Context ctx, String intentAction, String varName, Bundle extras) {

        boolean local = isLocalName(varName);
        if (!local
                || ((extras != null) && extras.containsKey("%scene_name"))) {

            Intent intVar = new Intent(intentAction);
            intVar.putExtra("vname", varName);

            // Reaching this branch with a local name implies extras is non-null, since the
            // condition above required it.
            if (local){
                String scene = extras.getString("%scene_name");
                if (scene != null)
                    intVar.putExtra("sc", scene);
            }


            MonitorService.dispatchIntent(ctx, intVar, -1);

            if (!isBuiltinVar(varName)) {
                Intent intVarg = new Intent(intentAction);
                intVarg.setPackage(ctx.getPackageName());
                intVarg.putExtra("vname", varName);
                ctx.sendBroadcast(intVarg);
            }
        }
    }



    /**
     * Passes a null bundle, so only global names are stored; a local name is logged and dropped.
     */
    public static synchronized void storeVarWithTag(Context context, String name, String value, String tag) {
        storeVariable(context, name, value, true, null, tag);
    }

    /**
     * Checks run in order: null name, empty name, null value, missing % prefix; the first failing
     * check logs and stores nothing, so a null value never clears a variable. Globals are
     * committed synchronously, one commit per call.
     */
    public static synchronized void storeVariable(Context context, String name, String value, boolean broadcast, Bundle localScope, String tag) {

        String errorStart = "store:";

        if (tag != null)
            errorStart = "store: " + tag + ": ";

        if (name == null)
            TaskerLog.logWarn("Variables", errorStart + "ignoring null key, value " + value);
        else if (name.length() == 0)
            TaskerLog.logError("Variables", errorStart + "ignoring zero-length key, value " + value);
        else if (value == null)
            TaskerLog.logWarn("Variables", errorStart + "ignoring key " + name + " with null value");
        else if (name.charAt(0) != prefixChar)
            TaskerLog.logError("Variables", errorStart + "ignoring bad key name " + name + ", value " + value);
        else {
            if (isLocalName(name)) {
                if (localScope == null)
                    TaskerLog.logError("Variables", errorStart + "attempt to store local name (" + name + ") with null bundle");
                else {
                    // Task.putLocalValue does the bundle write; the broadcast follows the
                    // %scene_name rule in broadcastVarChange.
                    Task.putLocalValue(localScope, name, value);
                    if (broadcast) {
                        broadcastSetVarBundle(context, name, localScope);
                    }
                }

            } else {
                getVarPrefs(context).edit().putString(name, value).commit();

                if (broadcast)
                    broadcastSetVar(context, name);

            }
        }
    }

    /**
     * Writes values as base1, base2 and so on; elements beyond the list are left alone, so storing
     * three values over five old ones keeps %arr4 and %arr5. Nothing is validated or broadcast,
     * and a local base needs a non-null bundle.
     */
    public static synchronized void storeArrayValues(Context ctx, String baseName, List values, Bundle dataScope) {
        if (isLocalName(baseName)) {
            int i = 1;
            for (String value : (List<String>) values)
                 dataScope.putString(baseName + i++, value);

        } else {
            SharedPreferences.Editor editor = getVarPrefs(ctx).edit();
            int i = 1;
            for (String value : (List<String>) values)
                editor.putString(baseName + i++, value);

            editor.commit();
        }
    }

    /**
     * The title always goes into %MTRACK (index 59) through setBuiltinVar, which broadcasts;
     * setVariable only decides whether it is also remembered in taskerTitle for
     * updateTaskerPlaying.
     */
    public static synchronized void reportTitle(Context ctx, String title, boolean setVariable) {
        TaskerLog.logInfo("Variables", "rpt: got title " + title);
        VariableStore.setBuiltinVar(ctx, 59, title);

        if (setVariable)
            taskerTitle = title;
    }


    /**
     * An empty name clears every local variable and every global one. Global builtins are included
     * only when includeBuiltins is set. Otherwise a local name goes to the bundle and a
     * global name to the store, and wildcardsEnabled runs both passes with StringMatcher patterns.
     * Clears are broadcast only when fromUi is set.
     */
    public static synchronized void clearVariable(Context ctx, String name, boolean wildcardsEnabled, boolean includeBuiltins, boolean fromUi, Bundle localBundle) {

        // name must be non-null; an empty name clears the whole bundle here and every listed
        // global in the pass below.
        boolean baseNameEmpty = (name.length() == 0);
        boolean local = isLocalName(name);
        // For a plain global clear the broadcast follows fromUi; when the first block runs it is
        // narrowed to UI clears whose bundle carries %scene_name, and the global pass below reuses
        // that narrowed value.
        boolean broadcastScene = fromUi;
        if (local || baseNameEmpty || wildcardsEnabled) {

            String sceneName = ((fromUi) && (localBundle != null) && localBundle.containsKey("%scene_name")) ?
                    localBundle.getString("%scene_name") : null;
            broadcastScene = ((fromUi) && (sceneName != null));

            if (baseNameEmpty) {
                if (localBundle != null) {

                    // Keys are copied before clear() so each removed local can still be broadcast.
                    Object[] keys = (broadcastScene) ? localBundle.keySet().toArray() : null;
                    localBundle.clear();

                    if (keys != null) {
                        // A fresh bundle holding only the scene name lets broadcastVarChange see
                        // the scene after the real bundle was emptied.
                        Bundle sceneBundle = new Bundle();
                        sceneBundle.putString("%scene_name", sceneName);

                        int nKeys = keys.length;
                        for (int i = 0; i < nKeys; i++)
                            broadcastClearVarBundle(ctx, (String) keys[i], sceneBundle);
                    }
                }

            } else {
                // With no bundle the local name cannot be cleared, so only a stored global with
                // the identical key is removed.
                if (localBundle == null) {
                    TaskerLog.logError("Variables", "attempt to clear local variable " + name + " with null bundle");
                    if (getVarPrefs(ctx).contains(name)) {
                        getVarPrefs(ctx).edit().remove(name).commit();
                    }


                } else {
                    if (wildcardsEnabled) {
                        // Iterating a copied key array allows removal from the bundle inside the
                        // loop.
                        Object[] keys = localBundle.keySet().toArray();

                        for (Object key : keys) {
                            if (StringMatcher.matches(name, (String) key)) {
                                localBundle.remove((String) key);

                                if (broadcastScene) {
                                    broadcastClearVarBundle(ctx, (String) key, localBundle);
                                }
                            }
                        }

                    } else {
                        localBundle.remove(name);
                        if (broadcastScene)
                            broadcastClearVarBundle(ctx, name, localBundle);
                    }
                }
            }
        }


        // For a global non-wildcard name, a builtin is refused unless includeBuiltins is
        // set, and only an existing key opens an editor and commits.
        if (!(local) || (baseNameEmpty) || wildcardsEnabled) {
            SharedPreferences prf = getVarPrefs(ctx);

            // An empty name becomes the pattern "*", which the loop below accepts without calling
            // StringMatcher, so every listed global is removed.
            if (baseNameEmpty) {
                name = "*";
                wildcardsEnabled = true;
            }

            SharedPreferences.Editor editor = null;
            if (wildcardsEnabled ) {
                // getVarNames is asked for numbered names too, so array elements can match;
                // built-ins are candidates only when includeBuiltins is set.
                for (String varName : (Set<String>) getVarNames(ctx, includeBuiltins, true)) {
                    if (name.equals("*") || StringMatcher.matches(name, varName)) {

                        // The editor opens only on the first match, so a clear that matches
                        // nothing commits nothing.
                        if (editor == null)
                            editor = prf.edit();

                        editor.remove(varName);
                        if (broadcastScene)
                            broadcastClearVar(ctx, varName);
                    }
                }

            } else {
                if (!includeBuiltins && isBuiltinVar(name)) {
                    TaskerLog.logWarn("Variables", "ignoring attempted clear of built-in variable " + name);
                } else if (prf.contains(name)) {
                    editor = prf.edit();
                    editor.remove(name);
                    if (broadcastScene)
                        broadcastClearVar(ctx, name);
                }
            }

            if (editor != null)
                editor.commit();

        }


    }

    /**
     * Pairs names and values by position in one editor with a single commit; values must be at
     * least as long as names or get() throws. Names are not checked for the % prefix and nothing
     * is broadcast.
     */
    public static synchronized void storeMultiple(Context context, List names, List values) {
        SharedPreferences prefs = getVarPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();

        int index = 0;
        Iterator it = names.iterator();
        while (it.hasNext())
            editor.putString((String) it.next(), (String) values.get(index++));

        editor.commit();
    }


    /**
     * Sends VCLEARUM for the name; a local name needs a bundle holding %scene_name to go out.
     */
    public static void broadcastClearVarBundle(Context context, String name, Bundle bundle) {
        broadcastVarChange(context, "net.ixletro.android.tasker.VCLEARUM", name, bundle);
    }
    /**
     * Same rule as broadcastClearVarBundle, with VSETUM.
     */
    public static void broadcastSetVarBundle(Context context, String name, Bundle bundle) {
        broadcastVarChange(context, "net.ixletro.android.tasker.VSETUM", name, bundle);
    }

    // Inserts the built-in variable descriptions into the sorted name list, keeping the indices parallel.
    public static void addSortedVarNames(Context context, List sortedVarNames, List sortedVarIndices, boolean listedIndicesOnly) {
        // sortedVarIndices receives each built-in index at the same position as its description,
        // so the two lists must enter with equal length and in step.
        if (sortedVarNames == null)
            sortedVarNames = new ArrayList();

        // Descriptions are read by built-in index, so the resource array needs at least as many
        // entries as the indices used.
        String[] descriptions = ResourceUtil.getStringArray(context, R.array.builtin_var_names);

        if (listedIndicesOnly) {
            for (int i = 0; i < listedIndices.size(); i++) {
                int index = (Integer) listedIndices.get(i);
                String description = descriptions[index];

                // Linear search for the first entry greater than the description by case-sensitive
                // compareTo, so equal strings keep insertion order and capitals sort before lower
                // case: inserting "Battery" into ["Alpha", "beta"] gives position 1.
                int pos = 0;
                while (pos < sortedVarNames.size() && ((String) sortedVarNames.get(pos)).compareTo(description) <= 0)
                    pos++;

                sortedVarNames.add(pos, description);
                sortedVarIndices.add(pos, Integer.valueOf(index));
            }
        } else {
            for (int i = 0; i < descriptions.length; i++) {
                String description = descriptions[i];

                int pos = 0;
                while (pos < sortedVarNames.size() && ((String) sortedVarNames.get(pos)).compareTo(description) <= 0)
                    pos++;

                sortedVarNames.add(pos, description);
                sortedVarIndices.add(pos, Integer.valueOf(i));
            }
        }
    }

    /**
     * For each built-in, tests the spec against the full name, the name without "%" and its
     * description, and adds one feature node labelled like "description [%BATT]" per match.
     */
    public static void addMatchingFeatureVars(final Context ctx, ExportSpec exportSpec, List matchingNodes) {
        String[] extraBuiltInNames = ResourceUtil.getStringArrayFromResources(ctx.getResources(), R.array.builtin_var_names);
        for (int i = 0; i < builtinNames.length; i++) {
            String varName = builtinNames[i];
            String varBaseName = varName.substring(1);
            String description = extraBuiltInNames[i];
            if (exportSpec.matches(varName) || exportSpec.matches(description) || exportSpec.matches(varBaseName))
                matchingNodes.add(new ListNode(FeatureKind.FeatureVar,
                        description +
                                " [" + varName + "]", true,
                        null));
        }
    }

    /**
     * Stores the collected, sorted names under the intent extra "dvn", using VARS_LOCAL as the
     * priority limit.
     */
    public static synchronized void putVarNamesExtra(Context ctx, ProfileDataSource pds, Task problemTask, Intent intent, Collection additionalVarNames) {
        ArrayList sortedNames = collectVarNames(ctx, pds, VARS_LOCAL, problemTask, additionalVarNames);
        intent.putStringArrayListExtra("dvn", sortedNames);
    }


    /**
     * When isTaskerApp is true, %MTRACK is cleared only if it holds exactly the remembered title,
     * and the memory is dropped either way. Otherwise a remembered title is written back into
     * %MTRACK, and without one %MTRACK is cleared.
     */
    public static synchronized void updateTaskerPlaying(Context context, boolean isTaskerApp) {

        TaskerLog.logInfo("Variables", "cpt: Tasker ? " + isTaskerApp + ", taskerPlaying: " + taskerTitle);

        if (isTaskerApp) {

            // Checks that a %MTRACK key exists in the store before reading it, so an absent key is
            // not compared as an empty title.
            boolean taskerCurrentTaskExists = isTaskerPlayingVar(context, 59);
            boolean taskTitleIsSame = false;
            if (taskerCurrentTaskExists && taskerTitle != null) {
                String current = getTaskerTitle(context, 59);
                taskTitleIsSame = taskerTitle.equals(current);
            }


            if (taskerCurrentTaskExists && taskTitleIsSame) {
                TaskerLog.logInfo("Variables", "playing t currently, clear");
                clearBuiltinVar(context, 59);
            }

            taskerTitle = null;

        } else {
            if (taskerTitle != null) {
                TaskerLog.logInfo("Variables", "not tasker, have TT, record it");
                reportTitle(context, taskerTitle, true);

            } else
                clearBuiltinVar(context, 59);
        }
    }


    /**
     * A null bundle is ignored; the three reserved locals are removed whether present or not.
     */
    public static void clearReservedVars(Bundle bundle) {
        if (bundle != null) {
            bundle.remove("%value");
            bundle.remove("%bpar");
            bundle.remove("%hide_reason");
        }
    }

    /**
     * Removes %caller<callDepth>, then each following number until the first missing one, so a gap
     * stops it: from depth 3 with %caller3, %caller4 and %caller6 present, %caller6 survives.
     */
    public static void clearCallerVars(Bundle bundle, int callDepth) {
        if (bundle != null) {
            while (true) {
                String name = "%caller" + callDepth;
                if (!bundle.containsKey(name))
                    break;

                bundle.remove(name);
                callDepth++;
            }
        }
    }

    /**
     * Does nothing when the field already has focus, so the current cursor position is kept.
     */
    public static void focusEditText(EditText editText) {
        if (!editText.hasFocus()) {
            editText.requestFocus();
            FileUtil.moveCursorToEnd(editText);
        }
    }


    // Drops every caller up to and including the first one starting with name, shifting the rest down.
    public static void removeCallerEntry(String name, Bundle bundle) {
        // After the search, index is one above the matched entry's number, or -1 when no entry
        // starts with name. Example: callers A, B, C, D and name "B" stop at %caller2 with index
        // 3; C and D then move to slots 1 and 2, and %caller3 and %caller4 are removed.
        if (bundle != null && name != null) {
            String varNameBase = "%caller";
            String varName = varNameBase + "1";
            int index = 2;
            while (true) {
                if (bundle.containsKey(varName))
                {
                    String thisTaskName = bundle.getString(varName);
                    // A prefix test, so name "Job" also matches a caller stored as "Job2".
                    if (thisTaskName.startsWith(name)) {
                        break;
                    }
                } else {
                    index = -1;
                    break;
                }

                varName = varNameBase + index;
                index++;
            }

            if (index != -1) {
                int dstIndex = 1;
                int srcIndex = index+1;

                varName = varNameBase + index;
                while (bundle.containsKey(varName)) {
                    bundle.putString(varNameBase + dstIndex, bundle.getString(varName));
                    dstIndex++;

                    varName = varNameBase + srcIndex;
                    srcIndex++;
                }

                // Clears every slot from the first unused destination upward until a key is
                // missing, removing the copies the shift left behind.
                srcIndex = dstIndex+1;
                varName = varNameBase + dstIndex;
                while (bundle.containsKey(varName)) {
                    bundle.remove(varName);
                    dstIndex++;

                    varName = varNameBase + srcIndex;
                    srcIndex++;
                }
            }
        }
    }

    /**
     * When the field holds only "%", it is replaced by the variable name so the result is not
     * "%%name"; otherwise the name is inserted at the cursor.
     */
    public static void appendVarToText(String varName, EditText textEdit) {
        Editable editableText = textEdit.getText();
        String currentEditString = editableText.toString();
        if ((currentEditString.length() == 1) && (currentEditString.startsWith("%"))) {
            editableText.replace(0, 1, "");
            textEdit.append(varName);
            FileUtil.moveCursorToEnd(textEdit);
        } else
            FileUtil.insertAtCursor(textEdit, varName);
    }

    /**
     * Writes element i of any Java array, primitive arrays included through reflection, to
     * base(i+1) as its toString(); null elements remove that slot. Slots beyond the array length
     * are not touched, and a non-array object makes Array.getLength throw
     * IllegalArgumentException.
     */
    public static void extractArrayValues(String baseName, Object array, Bundle localBundle){
        if (array != null) {
            int arrayLengthJAVA = Array.getLength(array);
            for (int i = 0; i < arrayLengthJAVA; i++) {
                String extraName = baseName + String.valueOf(i+1);
                Object element = Array.get(array, i);
                if (element == null)
                    localBundle.remove(extraName);
                else
                    localBundle.putString(extraName, element.toString());
            }
        }
    }

    /**
     * Only the list cast is caught; each element is then cast to String, so a non-String element
     * throws ClassCastException. Null elements remove their slot.
     */
    public static void extractStringList(String logHeading, String baseName, Object object, Bundle localBundle) {
        ArrayList arrayList = null;
        try { arrayList = (ArrayList) object; } catch (Exception e) {

            TaskerLog.logWarn("Variables", "funcTag: arraylist is not string-based: " + baseName);
            arrayList = null;
        }

        if (arrayList != null) {
            TaskerLog.logInfo("Variables", logHeading + "var: " + baseName + " extract string array list values");
            for (int i = 0; i < arrayList.size(); i++) {
                String extraName = baseName + String.valueOf(i+1);
                String element = (String) arrayList.get(i);
                if (element == null)
                    localBundle.remove(extraName);
                else
                    localBundle.putString(extraName, element);
            }
        }
    }

    /**
     * Numbers elements from 1 in the collection's iteration order, storing toString() and removing
     * the slot for null elements.
     */
    public static void extractCollectionValues(String logHeading, String baseName, Collection passArrayList, Bundle localBundle) {
        if (passArrayList != null) {
            TaskerLog.logInfo("Variables", logHeading + "var: " + baseName + " extract array list values");

            int i = 0;
            Iterator iter = passArrayList.iterator();
            while (iter.hasNext()) {
                String extraName = baseName + String.valueOf(i+1);
                Object element = iter.next();
                if (element == null)
                    localBundle.remove(extraName);
                else
                    localBundle.putString(extraName, element.toString());
                i++;
            }
        }
    }

    /**
     * callerName takes %caller1 and the list follows from %caller2, or from %caller1 when
     * callerName is null; the final clearCallerVars removes leftovers from an older, longer chain.
     * Example: four old callers replaced by X and [Y] give %caller1=X, %caller2=Y, and old
     * %caller3 and %caller4 are removed.
     */
    public static void putCallerList(String callerName, List callers, Bundle localBundle) {
        if (localBundle != null) {
            int index = 2;
            if (callerName != null)
                localBundle.putString("%caller" + 1, callerName);
            else
                index = 1;

            if (callers != null) {
                Iterator i = callers.iterator();
                while (i.hasNext()) {
                    String caller = (String) i.next();
                    localBundle.putString("%caller" + index, caller);
                    index++;
                }
            }
            clearCallerVars(localBundle, index);
        }
    }


    /**
     * Uses the plain-name pattern, so an array reference "%arr(2)" contributes "%arr" and "%%ptr"
     * is added as written.
     */
    public static void scanVarNames(final String inString, Set refNames, boolean includeLocals, boolean includeBuiltins) {
        collectMatches(simpleVarPattern, inString, refNames, includeLocals, includeBuiltins);
    }

    /**
     * countMatches switches to recording monitored built-ins through hasVarRef, whose result is
     * discarded and outNames left untouched.
     */
    public static synchronized void scanNamesOrClear(String inString, boolean countMatches,
            Set outNames, boolean includeLocals, boolean includeBuiltins) {


        if (countMatches) {
            hasVarRef(inString, false);

        } else {
            scanVarNames(inString, outNames, includeLocals, includeBuiltins);
        }
    }

    /**
     * Delegates to FileUtil.sortList with a NaturalVarComparator, passing log tags for FileUtil.
     */
    public static void sortVarNamesNatural(List list) {
        FileUtil.sortList(list, new NaturalVarComparator(), "Variables", "sortVarNamesNatural");
    }

    /**
     * Pairs names and values by position into the bundle; no prefix check and no broadcast.
     */
    public static synchronized void storeMultipleLocal(List names, List values, Bundle bundle) {
        int index = 0;
        for (String name : (List<String>) names) {
            bundle.putString(name, (String) values.get(index));
            index++;
        }
    }

    public static void collectMatches(Pattern pattern, String inStr,
                    Set refNames, boolean includeLocals, boolean includeBuiltins) {

        // Matches from find() never overlap, so "%abc %xyz" gives two names and a repeated name is
        // kept once by the Set.
        Matcher m = pattern.matcher(inStr);
        while (m.find()) {
            String varName = m.group();

            // simpleVarPattern, the pattern scanVarNames passes, yields matches that already start
            // with %, so this prefixing only matters for other patterns.
            if (varName.charAt(0) != prefixChar)
                varName = "%" + varName;

            if ((includeBuiltins || (!isBuiltinVar(varName))) &&
                    (includeLocals || (!isLocalName(varName))))
                refNames.add(varName);
        }
    }

    /**
     * Arguments of type 1 contribute their string value and those of type 0 the text of their
     * variable argument; each condition adds its left side, and its right side only when
     * ConditionOpUtil says the operator takes a variable there.
     */
    public static synchronized void scanActionArgs(ActionData actionData, Set refNames, boolean includeLocals, boolean includeBuiltins) {

        for (int j = 0; j < actionData.getArgCount(); j++) {

            if (actionData.getArgType(j) == 1) {
                if (actionData.getStringArg(j).getValue() != null)
                    scanVarNames(actionData.getStringArg(j).getValue(), refNames, includeLocals, includeBuiltins);

            } else if (actionData.getArgType(j) == 0) {
                ActionVariable av = actionData.getVariableArg(j);
                if (av.hasText()) {
                    scanVarNames(av.getText(), refNames, includeLocals, includeBuiltins);
                }
            }
        }

        if (actionData.hasConditions()) {
            List conditions = actionData.getConditions();
            Iterator i = conditions.iterator();
            while (i.hasNext()) {
                Condition condition = (Condition) i.next();

                scanVarNames(condition.getLeft(), refNames, includeLocals, includeBuiltins);

                if (ConditionOpUtil.rightIsVariable(condition.getOperator()))
                    scanVarNames(condition.getRight(), refNames, includeLocals, includeBuiltins);
            }
        }
    }

    /**
     * Mirrors scanNamesOrClear for a whole action: countMatches records active built-ins and
     * discards the result.
     */
    public static synchronized void scanActionsOrClear(ActionData actionData, boolean countMatches,
            Set outNames, boolean includeLocals, boolean includeBuiltins) {

        if (countMatches) {
            hasVarsInActions(actionData, false);

        } else {
            scanActionArgs(actionData, outNames, includeLocals, includeBuiltins);
        }
    }

    /**
     * With startsWith, plain names are searched and a match also counts when it continues valName
     * with a digit, so "%arr" is found in "set %arr12" but not in "%arrow"; without it, whole
     * references including any "(...)" must equal valName exactly. Null text gives false.
     */
    public static boolean containsVarRef(String inString, String valName, boolean startsWith) {
        boolean retVal = false;

        if (inString != null) {
            Pattern pattern = startsWith ? simpleVarPattern : argVarPattern;
            Matcher matcher = pattern.matcher(inString);

            while (matcher.find()) {
                String matchVarName = matcher.group();

                if (matchVarName.equals(valName)) {
                    retVal = true;
                    break;
                }

                if (startsWith && matchVarName.startsWith(valName)) {
                    // The match is longer than valName here, since an equal one has already
                    // returned, so the one-character substring is in range.
                    String charNext = matchVarName.substring(valName.length(), valName.length() + 1);
                    if (charNext.charAt(0) == '(' || Character.isDigit(charNext.charAt(0))) {
                        retVal = true;
                        break;
                    }
                }

            }
        }

        return retVal;
    }

    /**
     * Records monitored built-ins referenced in the text, or with stopOnFirst only reports whether
     * one exists.
     */
    public static boolean hasVarRef(String inString, boolean stopOnFirst) {
        return scanPatternForUsed(simpleVarPattern, inString, stopOnFirst);
    }

    // Records the monitored built-in variables referenced in the text.
    public static boolean scanPatternForUsed(Pattern pattern, String inStr, boolean stopOnFirst) {
        boolean rval = false;
        Matcher m = pattern.matcher(inStr);
        // Returns true when the text mentions a built-in listed in triggerIndices; with
        // stopOnFirst it returns at the first one without recording it, otherwise the built-in's
        // integer index is added to activeIndices.
        while (m.find()) {
            String varName = m.group();

            if (varName.charAt(0) != prefixChar)
                varName = "%" + varName;

            if (isBuiltinVar(varName)) {
                if (!activeIndices.contains(varName)) {
                    int index = getBuiltinIndex(varName);
                    if (FileUtil.indexOf(index, triggerIndices) != -1) {
                        rval = true;
                        if (stopOnFirst)
                            break;
                        else
                            activeIndices.add(index);
                    }
                }
            }
        }
        return rval;
    }

    /**
     * Only type 1 string arguments are checked here, unlike scanActionArgs; conditions are scanned
     * unless a match already ended a stopOnFirst search. Without stopOnFirst every argument and
     * condition is scanned, so each referenced monitored built-in gets its chance to be recorded.
     */
    public static synchronized boolean hasVarsInActions(ActionData actionData, boolean stopOnFirst) {
        boolean rval = false;
        for (int j = 0; j < actionData.getArgCount(); j++) {
            if (actionData.getArgType(j) == 1) {
                String image = actionData.getStringArg(j).getValue();
                if (image == null)
                    TaskerLog.logWarn("Variables", "scanForVars: ignoring null string arg");
                else {
                    if (hasVarRef(image, stopOnFirst)) {
                        if (stopOnFirst) {
                            rval = true;
                            break;
                        } else
                            rval = true;
                    }
                }
            }
        }

        if ((!(rval) || !(stopOnFirst))) {
            if (actionData.hasConditions()) {
                List conditions = actionData.getConditions();
                Iterator i = conditions.iterator();
                while (i.hasNext()) {
                    Condition condition = (Condition) i.next();

                    rval |= hasVarRef(condition.getLeft(), stopOnFirst);

                    if (ConditionOpUtil.rightIsVariable(condition.getOperator()))
                        rval |= hasVarRef(condition.getRight(), stopOnFirst);

                    if (rval && stopOnFirst)
                        break;
                }
            }
        }

        return rval;
    }


    // Compares numerically when both names share the same base and end in digits.
    static int compareNatural(String a, String b) {

        // Example: "%arr2" and "%arr10" share the base "%arr", so 2 and 10 compare as numbers and
        // "%arr2" comes first, where case-insensitive text order would put "%arr10" first.
        // Different bases, or digits starting at different positions such as "%a2" against "%ab2",
        // fall back to case-insensitive text.
        int retVal = 0;
        try {

            int numStartA = trailingDigitStart(a);
            int numStartB = trailingDigitStart(b);

            if ((numStartA != -1) &&
                (numStartB != -1) &&
                (numStartA == numStartB) &&
                (a.substring(0, numStartA).equals(b.substring(0, numStartB)))) {

                String numPartA = a.substring(numStartA);
                String numPartB = b.substring(numStartB);

                // A numeric part too long for a long throws NumberFormatException, which is logged
                // and answered with the text comparison.
                retVal = (new Long(numPartA)).compareTo(new Long(numPartB));

            } else {
                retVal = a.compareToIgnoreCase(b);
            }

        } catch(NumberFormatException e) {
            TaskerLog.logErrorThrowable("Variables", "compareNatural: a: " + a + " b: " + b, e);
            retVal = a.compareToIgnoreCase(b);
        }

        return retVal;
    }



    /**
     * Goes through getValueOfVar, so a built-in is computed, and "" comes back when nothing is
     * available.
     */
    public static synchronized String getVariableByIndex(Context ctx, int index) {
        String result = getStoredOrEmpty(ctx, nameForIndex(index));
        return result;
    }

    /**
     * Resolves references with no bundle, so local references in the text stay as written while
     * globals and built-ins are substituted.
     */
    public static synchronized String getVariable(Context ctx, String name) {

        return resolveVariables(ctx, name, false, false, true, null);
    }

    // Built-in variables are computed on demand; everything else comes from the store.
    private static synchronized String getValueOfVar(Context ctx, String name, String defaultResult) {

        String rval = defaultResult;

        // Indirection only gates the lookup: a pointer that fails to resolve, or names a built-in,
        // returns the default, while the branches below test name as given.
        String indirectName = resolveIndirectName(ctx, name, null, true, "getValue");

        if (indirectName != null) {

            // Every branch runs inside one try, so any exception from a system service is logged
            // and rval keeps what it held, usually defaultResult.
            try {
                int builtinIndex = getBuiltinIndex(name);

                // "%LOCPRV" is not in builtinNames; it answers with the GPS provider's name.
                if (name.equals("%LOCPRV"))
                    rval = LocationManager.GPS_PROVIDER;


                else if (builtinIndex == 38) {
                    ActivityManager am = (ActivityManager) ServiceLocator.getService(ctx, "activity", "Variables", "getValue/mem");
                    if (am == null) {
                        TaskerLog.logError("Variables", ResourceUtil.getString(ctx, R.string.not_avail_activity));

                    } else {
                        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(info);
                        // availMem is in bytes and 1048576 is 2^20, so 536870912 bytes gives
                        // "512MB".
                        rval = Long.toString(info.availMem / 1048576L) + "MB";
                    }

                } else if (builtinIndex == 48) {
                    String photo = findLatestPhotoPath();
                    if (photo != null) rval = photo;

                } else if (volumeStreams.containsKey(name)) {
                    AudioManager audioManager = (AudioManager) ServiceLocator.getService(ctx, "audio", "Variables", "getValue/vs");
                    if (audioManager == null) {
                        TaskerLog.logWarn("Variables", ResourceUtil.getString(ctx, R.string.not_avail_audio));

                    } else {
                        try {
                            // A stream the device lacks throws IllegalArgumentException, which
                            // leaves the default in place.
                            rval = Integer.toString(audioManager.getStreamVolume(((Integer) volumeStreams.get(name)).intValue()));
                        } catch (IllegalArgumentException iae) {
                            TaskerLog.logWarn("Variables", "audio stream not present on device: " + name);
                        }
                    }

                } else if (builtinIndex == 44) {

                    InputMethodInfo imi = FileUtil.getCurrentInputMethod(ctx);

                    if (imi != null) {
                        PackageManager pmgr = ctx.getPackageManager();

                        String imPackageName = imi.getPackageName();

                        InputMethodManager imm = (InputMethodManager)
                                ServiceLocator.getService(ctx, "input_method", "Variables", "getVal/imm");

                        InputMethodSubtype imiSubtype = imm.getCurrentInputMethodSubtype();

                        CharSequence imPName = imi.loadLabel(pmgr);
                        String imName = (imPName == null ? imi.getPackageName() : imPName.toString());

                        String mode = imiSubtype.getMode();
                        mode = (TextUtils.isEmpty(mode) ? "?" : mode);

                        String locales = imiSubtype.getLocale();
                        locales = (TextUtils.isEmpty(locales) ? "?" : locales);

                        CharSequence nameFromSubtype = imiSubtype.getDisplayName(
                                    ctx, imPackageName, pmgr.getApplicationInfo(imPackageName, 0));

                        String nameFromSubtypeString = (nameFromSubtype == null ? "?" : nameFromSubtype.toString());

                        nameFromSubtypeString = TextUtils.isEmpty(nameFromSubtypeString) ? "?" : nameFromSubtypeString;
                        // Result is "label,subtype name,mode,locale" with "?" for each empty part,
                        // for example "Keyboard,English (US),keyboard,en_US".
                        rval = imName + "," + nameFromSubtypeString + "," + mode + "," + locales;
                    }

                } else if (builtinIndex == 23) {
                    rval = CalendarUtils.formatDate(ctx, CalendarUtils.now());

                } else if (builtinIndex == 25) {
                    // Pattern "EEEE" gives the full weekday name in the default locale, such as
                    // "Monday".
                    SimpleDateFormat df = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
                    df.applyPattern("EEEE");
                    String dayOfWeek = df.format(new Date(System.currentTimeMillis()));
                    if (dayOfWeek != null)
                        rval = dayOfWeek.toString();

                } else if (builtinIndex == 24) {
                    rval = String.valueOf(CalendarUtils.now().get(Calendar.DAY_OF_MONTH));

                } else if (builtinIndex == 1) {
                    ContentResolver cr = ctx.getContentResolver();
                    if (cr != null) {
                        // Reads the same key from GlobalSettings when that is available, else from
                        // Settings.System.
                        if (GlobalSettings.isAvailable())
                            rval = GlobalSettings.getString(cr, "airplane_mode_radios");
                        else
                            rval = Settings.System.getString(cr, "airplane_mode_radios");
                    }

                } else if (builtinIndex == 0) {
                    ContentResolver cr = ctx.getContentResolver();
                    if (cr != null) {
                        int settingValue = FileUtil.getSettingValue(cr, 333);
                        rval = boolToOnOff(settingValue != 0);
                    }

                } else if (builtinIndex == 31) {
                    ContentResolver cr = ctx.getContentResolver();
                    if (cr != null)
                        rval = String.valueOf(FileUtil.getSystemSettingInt(cr, "screen_brightness"));

                } else if (builtinIndex == 32) {
                    ContentResolver cr = ctx.getContentResolver();
                    if (cr != null)
                        rval = String.valueOf(FileUtil.getSystemSettingInt(cr, "screen_off_timeout") / 1000);

                } else if (builtinIndex == 39) {
                    LocationManager locationManager = (LocationManager)
                            ServiceLocator.getService(ctx, "location", "Variables", "getValue/gps");
                    if (locationManager == null) {
                        TaskerLog.logError("Variables", ResourceUtil.getString(ctx, R.string.not_avail_location));

                    } else {
                        // "on" when LocationTask.isProviderUsable accepts the GPS provider.
                        boolean on = LocationTask.isProviderUsable(locationManager, LocationManager.GPS_PROVIDER);
                        rval = boolToOnOff(on);
                    }

                } else if (builtinIndex == 69) {
                    rval = boolToOnOff(MonitorService.isScreenOn());

                } else if (builtinIndex == 71) {
                    AudioManager audioManager = (AudioManager)
                            ServiceLocator.getService(ctx, "audio", "Variables", "getValue/sm");

                    if (audioManager == null) {
                        TaskerLog.logWarn("Variables", ResourceUtil.getString(ctx, R.string.not_avail_audio));

                    } else {

                        int ringerMode = audioManager.getRingerMode();
                        // With a normal ringer and a current interruption filter of 2 or 3, the
                        // mode is reported as silent, so %SILENT reads "on".
                        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && InterruptionFilterHelper.isSupported()) {
                            int interruptFilter = InterruptionFilterHelper.getCurrentFilter();
                            TaskerLog.logInfo("Variables", "adjustRingerMode: got filter: " + InterruptionFilterHelper.getFilterName(interruptFilter));
                            if (interruptFilter == 2 || interruptFilter == 3) {
                                TaskerLog.logInfo("Variables", "ringerMode is NORMAL but interrupt filter is PRIORITY, report ON");
                                ringerMode = AudioManager.RINGER_MODE_SILENT;
                            }
                        }
                        rval = silentModeName(ringerMode);
                    }
                } else if (builtinIndex == 45) {
                    int filter = InterruptionFilterHelper.getCurrentFilter();
                    // A filter of -1 leaves the default.
                    if (filter != -1)
                        rval = InterruptionFilterHelper.getFilterName(filter);

                } else if (builtinIndex == 70) {
                    rval = String.valueOf(FileUtil.getSdkInt());

                } else if (builtinIndex == 26) {
                    rval = Build.ID;

                } else if (builtinIndex == 30) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            ServiceLocator.getService(ctx, "phone", "Variables", "getVal/tid");
                    if (telephonyManager != null)
                        rval = telephonyManager.getDeviceId();

                } else if (builtinIndex == 27) {
                    rval = Build.MANUFACTURER;

                } else if (builtinIndex == 28) {
                    rval = Build.MODEL;

                } else if (builtinIndex == 29) {
                    rval = Build.PRODUCT;

                } else if (builtinIndex == 68) {
                    rval = (RootCheck.isRooted(ctx)) ? "yes" : "no";

                } else if (builtinIndex == 89) {
                    // Seconds since boot as elapsedRealtime counts them, deep sleep included.
                    rval = Long.toString(SystemClock.elapsedRealtime() / 1000);

                } else if (builtinIndex == 87) {
                    // Whole seconds since the Unix epoch for %TIMES; the next branch gives
                    // milliseconds for %TIMEMS.
                    rval = Long.toString(System.currentTimeMillis() / 1000);

                } else if (builtinIndex == 86) {
                    rval = Long.toString(System.currentTimeMillis());

                } else if (builtinIndex == 47) {

                    PackageManager pm = ctx.getPackageManager();
                    if (pm != null) {

                        ComponentName foregroundApp =
                                        MonitorService.getLastApp();

                        if (foregroundApp == null)
                            TaskerLog.logInfo("Variables", "no last app");

                        else {
                            String packageName = foregroundApp.getPackageName();
                            String className = foregroundApp.getClassName();


                            // Launcher and contacts components get fixed labels; any other app is
                            // described by the label of its activity.
                            if (className.startsWith("com.android.launcher"))
                                rval = "Launcher";
                            else if (packageName.equals("com.android.contacts"))
                                rval = "Contacts";

                            else {
                                // Drops everything from the first ":" so a process-style name such
                                // as "pkg:remote" is looked up as "pkg".
                                int colonPos = packageName.indexOf(":");
                                if (colonPos != -1)
                                    packageName = packageName.substring(0, colonPos);

                                ComponentName actualForegroundAppCName =
                                        new ComponentName(packageName, className);


                                ActivityInfo foregroundActInfo = null;
                                 try {
                                    // Any lookup failure is logged and leaves the default.
                                    foregroundActInfo = pm.getActivityInfo(actualForegroundAppCName, 0);
                                 } catch (Exception e) {
                                     TaskerLog.logWarn("Variables", e.toString());
                                 }

                                if (foregroundActInfo == null)
                                    TaskerLog.logInfo("Variables", "no activity info for " + actualForegroundAppCName.toShortString());


                                else {
                                    String label =
                                            foregroundActInfo.loadLabel(pm).toString();

                                    if (label != null)
                                        rval =  label;
                                }
                            }
                        }
                    }

                } else if (builtinIndex == 18) {
                    rval = String.valueOf(MonitorService.getCellSignal());

                } else if (builtinIndex == 19) {
                    // The service state is offset by one, so state -1 reads entry 0 and state 0
                    // entry 1 of R.array.cell_service.
                    rval = ResourceUtil.getStringArray(ctx, R.array.cell_service)[MonitorService.getCellServiceState() + 1];

                } else if (builtinIndex == 17) {
                    String s = MonitorService.getCellId();
                    if (s != null)
                        rval = s;

                } else if (builtinIndex == 99) {
                    WifiManager wifiManager = (WifiManager) ServiceLocator.getService(ctx, "wifi", "Variables", "getVal/wifi");
                    if (wifiManager == null)
                        TaskerLog.logError("Variables", ResourceUtil.getString(ctx, R.string.not_avail_wifi));
                    else
                        rval = boolToOnOff(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);

                } else if (builtinIndex == 100) {
                    if (WimaxHelper.isAvailable(ctx)) {
                        rval = boolToOnOff(WimaxHelper.getWimaxState(ctx) == 3);
                    }

                } else if (builtinIndex == 98) {
                    WifiManager wifiManager = (WifiManager) ServiceLocator.getService(ctx, "wifi", "Variables", "getVal/wifii");
                    if (wifiManager == null) {
                        rval = ResourceUtil.getString(ctx, R.string.not_avail_wifi);

                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager) ServiceLocator.getService(ctx, "connectivity", "Variables", "getVal/wifii");

                        boolean connected = false;
                        if (connectivityManager != null) {
                            NetworkInfo netInfo =
                                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            connected = (netInfo != null && netInfo.isConnected());
                        }
                        // Without a Wi-Fi connection the value lists scan results, one block per
                        // network separated by blank lines, with signal on the 0 to 9 scale of
                        // calculateSignalLevel(level, 10); a null scan list leaves the default.
                        if (!(connected)) {
                            List<ScanResult> networks = wifiManager.getScanResults();
                            if (networks != null) {
                                rval = ">>> SCAN <<<\n\n";
                                int index = 0;
                                for (ScanResult result : networks) {
                                    if (index > 0)
                                        rval += "\n\n";

                                    rval += result.SSID + "\nMac: " + result.BSSID + "\nCap: " +
                                            result.capabilities + "\nSig: " +
                                            WifiManager.calculateSignalLevel(result.level, 10) + "\nChl: " +
                                            Integer.toString(FileUtil.frequencyToChannel((float) result.frequency));
                                    index++;
                                }
                            }
                        } else {
                            WifiInfo connInfo = wifiManager.getConnectionInfo();
                            if (connInfo == null)
                                TaskerLog.logWarn("Variables", "CM reports Wifi connection, but no info");
                            else {
                                // The connected report uses the same signal scale and adds the
                                // channel only where WifiFrequencyHelper reports support.
                                String connText = ">>> CONNECTION <<<\n";
                                connText += "\n" + connInfo.getSSID() + "\n";
                                connText += "\nMac: " + connInfo.getBSSID();
                                connText += "\nIP : " + FileUtil.formatIpAddress(connInfo.getIpAddress());
                                connText += "\nSig: " + WifiManager.calculateSignalLevel(connInfo.getRssi(), 10);
                                connText += "\nSpd: " + connInfo.getLinkSpeed() + "Mbps";
                                rval = connText;

                                if (WifiFrequencyHelper.isSupported())
                                    rval += "\nChl: " + Integer.toString(FileUtil.frequencyToChannel((float) WifiFrequencyHelper.getFrequency(connInfo)));
                            }
                        }
                    }

                } else if (builtinIndex == 3) {

                    BluetoothAdapter adapter;
                    // Off the main thread, when BluetoothHelper.useDefaultAdapter() allows, the
                    // default adapter is tried first and, if null, a Looper is prepared for this
                    // thread when it has none before BluetoothHelper.getAdapter is tried; on the
                    // main thread getAdapter is used directly.
                    if (BluetoothHelper.useDefaultAdapter() && !(FileUtil.isMainThread())) {

                        adapter = BluetoothHelper.getDefaultAdapter();
                        TaskerLog.logInfo("Variables", "have adapter: " + (adapter != null));
                        if (adapter == null) {
                            TaskerLog.logInfo("Variables", "bt: prepare looper, Android bug workaround");
                            if (Looper.myLooper() == null) Looper.prepare();
                            adapter = BluetoothHelper.getAdapter(ctx);
                        }

                    } else
                        adapter = BluetoothHelper.getAdapter(ctx);

                    // "on" requires the adapter enabled and not in STATE_TURNING_OFF.
                    if (adapter == null)
                        TaskerLog.logError("Variables", ResourceUtil.getString(ctx, R.string.not_avail_bluetooth));
                    else
                        rval = boolToOnOff((adapter.isEnabled() && adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF));

                } else if (builtinIndex == 46) {
                    if (LicenseChecker.isAvailable(ctx)) {
                        rval = boolToOnOff(LicenseChecker.isKeyguardLocked());
                    } else
                        TaskerLog.logError("Variables", ResourceUtil.getString(ctx, R.string.not_avail_lic));

                } else if (builtinIndex == 76) {
                    String s = ExecuteService.getActiveGroupsString();
                    if (s != null)
                        rval = s;

                } else if (builtinIndex == 85) {
                    rval = CalendarUtils.formatTime(CalendarUtils.now());

                } else if (builtinIndex == 20) {
                    rval = Clipboard.getText(ctx);

                } else if (builtinIndex == 50 || builtinIndex == 55) {
                    // %LOC and %LOCN share code; the index picks the provider, and
                    // LocationTask.fixToString formats the fix.
                    Location location =
                        LocationTask.getLastFix(ctx,
                                ((builtinIndex == 50) ? LocationManager.GPS_PROVIDER :
                                    LocationManager.NETWORK_PROVIDER));

                    if (location != null)
                        rval = LocationTask.fixToString(location);

                } else if (builtinIndex == 51 || builtinIndex == 56) {
                    Location location =
                        LocationTask.getLastFix(ctx,
                                ((builtinIndex == 51) ? LocationManager.GPS_PROVIDER :
                                    LocationManager.NETWORK_PROVIDER));

                    // Accuracy in metres is truncated to an int, so 12.8 becomes "12".
                    if (location != null)
                        rval = Integer.toString((int) location.getAccuracy());

                } else if (builtinIndex == 52) {
                    Location location = LocationTask.getLastFix(ctx, LocationManager.GPS_PROVIDER);
                    if (location != null)
                        rval = String.valueOf(location.getAltitude());

                } else if (builtinIndex == 53) {
                    Location location = LocationTask.getLastFix(ctx, LocationManager.GPS_PROVIDER);
                    if (location != null)
                        rval = String.valueOf(location.getSpeed());

                } else if (builtinIndex == 67) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            ServiceLocator.getService(ctx, "phone", "Variables", "getVal/roam");
                    boolean roaming = ((telephonyManager != null) && telephonyManager.isNetworkRoaming());
                    rval = boolToOnOff(roaming);

                } else if (builtinIndex == 74) {
                    AudioManager audioManager = (AudioManager)
                            ServiceLocator.getService(ctx, "audio", "Variables", "getVal/sp");
                    boolean on = (audioManager != null) && audioManager.isSpeakerphoneOn();
                    rval = boolToOnOff(on);

                } else if (builtinIndex == 60) {
                    AudioManager audioManager = (AudioManager)
                            ServiceLocator.getService(ctx, "audio", "Variables", "getVal/mute");
                    boolean on = (audioManager != null) && audioManager.isMicrophoneMute();
                    rval = boolToOnOff(on);

                } else if (builtinIndex == 63) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            ServiceLocator.getService(ctx, "phone", "Variables", "getVal/pn");
                    if (telephonyManager != null)
                        rval = telephonyManager.getLine1Number();

                } else if (builtinIndex == 22) {
                    String governor = ActionValidator.getCpuGovernor(0);
                    if (!TextUtils.isEmpty(governor))
                        rval = governor;

                } else if (builtinIndex == 73) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            ServiceLocator.getService(ctx, "phone", "Variables", "getVal/sm");

                    if (telephonyManager != null) {
                        int simIndex = telephonyManager.getSimState();
                        if (simIndex >= 0 && simIndex < simStateNames.length)
                            rval = simStateNames[simIndex];
                        else
                            TaskerLog.logWarn("Variables", "bad sim state: " + simIndex);
                    }

                } else if (builtinIndex == 72) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            ServiceLocator.getService(ctx, "phone", "Variables", "getVal/sn");
                    if (telephonyManager != null) {
                        String ccode = telephonyManager.getSimSerialNumber();
                        if (ccode != null)
                            rval = ccode;
                    }

                } else if (builtinIndex == 61) {
                    UiModeManager uiManager = (UiModeManager)
                            ServiceLocator.getService(ctx, "uimode", "Variables", "getVal/nm");

                    // Night mode yes and no map to "on" and "off"; any other mode, automatic
                    // included, reads "auto".
                    switch (uiManager.getNightMode()) {
                        case UiModeManager.MODE_NIGHT_YES:
                            rval = boolToOnOff(true);
                            break;
                        case UiModeManager.MODE_NIGHT_NO:
                            rval = boolToOnOff(false);
                            break;
                        default:
                            rval = "auto";
                            break;
                    }

                } else if (builtinIndex == 88) {
                    UiModeManager uiManager = (UiModeManager)
                            ServiceLocator.getService(ctx, "uimode", "Variables", "getVal/uim");

                    // 0 is UI_MODE_TYPE_UNDEFINED; types not listed here, normal included, read
                    // "normal".
                    switch (uiManager.getCurrentModeType()) {
                        case 0:
                            rval = "undef";
                            break;
                        case Configuration.UI_MODE_TYPE_CAR:
                            rval = "car";
                            break;
                        case Configuration.UI_MODE_TYPE_DESK:
                            rval = "desk";
                            break;
                        case Configuration.UI_MODE_TYPE_TELEVISION:
                            rval = "tv";
                            break;
                        case Configuration.UI_MODE_TYPE_APPLIANCE:
                            rval = "appliance";
                            break;
                        case Configuration.UI_MODE_TYPE_WATCH:
                            rval = "watch";
                            break;
                        default:
                            rval = "normal";
                            break;

                    }

                } else if (builtinIndex == 21) {
                    rval = String.valueOf(ActionValidator.getCpuFrequency(0));

                } else if (builtinIndex == 54) {
                    Location location = LocationTask.getLastFix(ctx, LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        // Reads the volatile offset once so the check and the sum use the same
                        // value. Example: a fix time of 1,000,000 ms with offset 5,000 gives
                        // 1,005,000 and "1005".
                        long offset = timeOffset;
                        if (offset == Long.MAX_VALUE)
                            TaskerLog.logInfo("Variables", "not setting %LOCTMS, offset not yet known");
                        else {
                            long rawLocTime = location.getTime();
                            long adjustedLocTime = rawLocTime + offset;
                            TaskerLog.logInfo("Variables", "curtime: " + System.currentTimeMillis() + " loctime " + rawLocTime + " offset " + offset + " adjusted " + adjustedLocTime);
                            rval = String.valueOf(adjustedLocTime / 1000);
                        }
                    }

                } else if (builtinIndex == 57) {
                    Location location = LocationTask.getLastFix(ctx, LocationManager.NETWORK_PROVIDER);
                    if (location != null)
                        rval = String.valueOf(location.getTime() / 1000);

                } else if (builtinIndex == 4) {
                    Map calendarMap = CalendarUtils.getCalendarMap(ctx.getContentResolver(), -1, true, true);
                    if (calendarMap != null)
                        rval = FileUtil.join(FileUtil.toList(calendarMap.keySet()), '\n');

                } else if (builtinIndex == 5 ||
                    builtinIndex == 6 ||
                    builtinIndex == 7) {

                    // Uses the first event CalendarUtils.getCurrentEvents returns for the current
                    // time in seconds; a null field becomes "".
                    List events = CalendarUtils.getCurrentEvents(ctx, System.currentTimeMillis() / 1000);
                    if (!FileUtil.isNullOrEmpty((Collection) events)) {
                        TimedText et = (TimedText) events.get(0);
                        if (builtinIndex == 5) rval = et.title;
                        else if (builtinIndex == 6) rval = et.subtitle;
                        else rval = et.detail;
                        if (rval == null)
                            rval = "";
                    }

                } else if (builtinIndex == 2) {
                    IntentFilter batteryIntentFilter = new IntentFilter();
                    batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                    // A null receiver returns the last sticky battery broadcast without
                    // registering anything.
                    Intent intent = ctx.registerReceiver(null, batteryIntentFilter, null, null);
                    if (intent == null) {
                        TaskerLog.logError("Variables", "null intent from register battery changed receiver");

                    } else {
                        Bundle batteryExtras = intent.getExtras();
                        int batteryLevel = FileUtil.getBatteryLevel(batteryExtras);
                        rval = Integer.toString(batteryLevel);
                    }

                } else {
                    // Names that match no branch, user globals included, are read from the store
                    // with the current default.
                    rval = getStoredValue(ctx, name, rval);
                }
            } catch (Exception e) {
                TaskerLog.logErrorThrowable("Variables", "getValue: variable: " + name, e);
            }
        }

        return rval;
    }

    // Replaces variable references in the text in a single pass; %%name references are resolved first.
    public static synchronized String resolveVariables(Context context, String inputString, boolean zeroUndef, boolean localsOnly, boolean doWarnings, Bundle localBundle) {
        // changing starts true, so the first iteration sets pass to 1 and the loop condition then
        // ends after that pass; inserted values are not scanned again, so %a holding "%b" yields
        // the text "%b".
        boolean changing = true;
        boolean evalRequested = false;
        boolean resolveFailed = false;

        String workString = inputString;
        int pass = 0;
        while (pass == 0 && (changing || evalRequested) && !(resolveFailed)) {
            if (changing) {
                pass = 1;
                changing = false;
            }

            // Null or empty text comes back unchanged.
            if (TextUtils.isEmpty(workString)) return workString;


            Matcher matcher = escapedVarPattern.matcher(workString);
            StringBuilder sb = new StringBuilder();
            int lastEnd = 0;
            while (matcher.find()) {
                int startPos = matcher.start(), endPos = matcher.end();

                sb.append(workString.substring(lastEnd, startPos));
                String match = matcher.group();

                String prespecifiedValue = null;

                // "\%name" outputs "%name" literally without resolving it; "\\%name" outputs one
                // backslash and then resolves the reference, so with %x=5 the text "\\%xyz" style
                // reference "\\%val" becomes "\" followed by the value of %val.
                if (match.charAt(0) == '\\') {
                    if (match.charAt(1) == '\\') {
                        // a double backslash escapes the backslash, not the variable
                        sb.append("\\");

                        match = match.substring(2);


                    } else if (pass == 1) {
                        prespecifiedValue = match.substring(1);

                    } else
                        evalRequested = true;

                } else if (isDoublePrefixed(match)) {


                    // One % is removed and any "(...)" suffix split off; the bare name is resolved
                    // recursively and the suffix reattached, so "%%ptr(2)" with %ptr holding "arr"
                    // becomes "%arr(2)", which is then resolved below as an array element.
                    String valString = dropFirstChar(match);


                    String newBareName, newArgString;
                    int bktPos = valString.indexOf('(');
                    if (bktPos != -1) {
                        newArgString = valString.substring(bktPos, valString.length());


                        newBareName = valString.substring(0, bktPos);

                    } else {
                        newArgString = null;
                        newBareName = valString;
                    }


                    String indirectionValue = resolveVariables(context, newBareName, false, localsOnly, true, localBundle);

                    if (indirectionValue == null) {
                        TaskerLog.logWarn("Variables", "doReplacements: " + match.substring(1) + " didn't resolve");

                        prespecifiedValue = workString;
                        resolveFailed = true;

                    } else {

                        indirectionValue = "%" + indirectionValue;


                        // A target that is not a valid name, for example a value containing a
                        // space, leaves the reference as written and sets resolveFailed.
                        if (!(isVarNameFull(indirectionValue))) {
                            TaskerLog.logWarn("Variables", "doReplacements: " + match.substring(1) + " resolved to invalid variable name " + indirectionValue);

                            prespecifiedValue = match;
                            resolveFailed = true;

                        } else {
                            match = indirectionValue +
                                (!(newArgString == null) ? newArgString : "");
                        }
                    }

                }

                if (prespecifiedValue == null) {
                    // With localsOnly, global and built-in references stay as written.
                    if (localsOnly && !isLocalName(match)) {
                        prespecifiedValue = match;
                    } else if (!(pass == 1) && isBuiltinVar(match)) {
                        evalRequested = true;
                    } else {
                        if (match.contains("(")) {
                            // Array references expand to their values joined with ","; missing
                            // elements appear as their own names, so with %arr1=a and %arr3=c the
                            // text "%arr(1:3)" becomes "a,%arr2,c".
                            List arrayValues = expandRangeSpec(context, match, localBundle);

                            if (arrayValues.size() >= 2 && pass != 1) {
                                evalRequested = true;
                            } else {
                                prespecifiedValue = FileUtil.joinWith(",", arrayValues);

                            }
                        } else {
                            // An unset or empty plain reference stays as written, or becomes "0"
                            // with zeroUndef, so "%num+1" with %num unset gives "0+1".
                            String value = getValueOrDefault(context, match, "", doWarnings, localBundle);
                            if (!TextUtils.isEmpty(value) && !value.equals(""))
                                prespecifiedValue = value;
                            else if (zeroUndef)
                                prespecifiedValue = "0";
                        }
                    }
                }
                if (prespecifiedValue != null)
                    match = prespecifiedValue;

                sb.append(match);
                if (prespecifiedValue != null)
                    changing = true;
                lastEnd = endPos;
            }

            // Text with no reference comes back as a copy.
            if (lastEnd == 0) {
                workString = new String(workString);
                break;
            }

            sb.append(workString.substring(lastEnd, workString.length()));

            // Every substitution is logged with the text before and after.
            TaskerLog.logInfo("Variables", "doreplresult: |" + workString + "| -> |" + sb.toString() + "|");
            workString = sb.toString();
        }

        return workString;
    }


    /**
     * Unlike getVarNames, keeps array elements; only built-in names are dropped.
     */
    public static List getUserVarNames(Context ctx) {
        List varNames = new ArrayList();

        Iterator it = getVarPrefs(ctx).getAll().keySet().iterator();
        while (it.hasNext()) {
        	String keyName = (String) it.next();
        	if (!isBuiltinVar(keyName))
        		varNames.add(keyName);
        }
        return varNames;

    }


    // Expands an array reference such as %arr(2:4), %arr(#) or %arr(#?pattern) into its values.
    public static synchronized List expandRangeSpec(Context ctx, String varNameRaw, Bundle localBundle) {
        // The suffix runs from the first "(" to the character before the last and is trimmed, so
        // "%arr( 2 )" reads as "2".
        int maxNum = VARS_ARRAY_END_NUMBER;
        int lastBktPos = varNameRaw.indexOf("(");
        String innardsRaw = varNameRaw.substring(lastBktPos + 1, varNameRaw.length() - 1);
        innardsRaw = innardsRaw.trim();

        String baseNameWasKnownBound = varNameRaw.substring(0, lastBktPos);

        List results = new ArrayList();
        int minNum;

        // Empty or ":" selects every element from 1 to the highest.
        if (innardsRaw.length() == 0 || innardsRaw.equals(":")) {
            maxNum = -1;
            minNum = 1;
        } else if (innardsRaw.equals("#")) {
            // "#" gives the count, "#<" the highest number and "#>" the lowest, each through the
            // negative start handled below.
            minNum = maxNum = VARS_ARRAY_CLEAR;
        } else if (innardsRaw.equals("#<")) {
            minNum = VARS_ARRAY_END_NUMBER;
        } else if (innardsRaw.equals("#>")) {
            minNum = maxNum = VARS_ARRAY_START_NUMBER;
        } else if (innardsRaw.equals("<")) {
            // "<" and ">" select the single highest or lowest element.
            maxNum = countVariables(ctx, baseNameWasKnownBound, VARS_ARRAY_END_NUMBER, localBundle);
            minNum = maxNum;
        } else if (innardsRaw.equals(">")) {
            maxNum = countVariables(ctx, baseNameWasKnownBound, VARS_ARRAY_START_NUMBER, localBundle);
            minNum = maxNum;
        } else if (innardsRaw.startsWith("#?")) {
            if (innardsRaw.length() != 2) {
                String templateString = innardsRaw.substring(2);

                // The text after "#?" is itself resolved first, so "%arr(#?%pat)" matches against
                // the value of %pat; the result lists matching element numbers in ascending order,
                // or "0" when none match.
                String wildcard = getVariableValue(ctx, templateString, localBundle);

                List matches = findMatchingIndices(ctx, baseNameWasKnownBound, wildcard, localBundle);

                if (matches.isEmpty())
                    results.add("0");
                else {
                    for (Integer index : (List<Integer>) matches)
                        results.add(String.valueOf(index.intValue()));
                }

                return results;
            }

            TaskerLog.logWarn("Variables", "empty content specifier");
            maxNum = -1;
            minNum = -1;

        } else if (innardsRaw.startsWith(":")) {
            // ":n" selects 1 to n, "n:" n to the highest, "a:b" a to b, and a lone "n" one
            // element; parts that are not digits are read as variables through getIntValue, which
            // gives 0 for unset or non-numeric values.
            String subStr = innardsRaw.substring(1);
            if (TextUtils.isDigitsOnly(subStr))
                maxNum = Integer.parseInt(subStr);
            else
                maxNum = getIntValue(ctx, subStr, localBundle);
            minNum = 1;

        } else if (innardsRaw.endsWith(":")) {
            String subStr = innardsRaw.substring(0, innardsRaw.length() - 1);
            if (TextUtils.isDigitsOnly(subStr))
                minNum = Integer.parseInt(subStr);
            else
                minNum = getIntValue(ctx, subStr, localBundle);
            maxNum = -1;

        } else {
            int colonPos = innardsRaw.indexOf(":");

            if (colonPos != -1) {
                String subStrStart = innardsRaw.substring(0, colonPos);
                String subStrEnd = innardsRaw.substring(colonPos + 1);

                if (TextUtils.isDigitsOnly(subStrStart))
                    minNum = Integer.parseInt(subStrStart);
                else
                    minNum = getIntValue(ctx, subStrStart, localBundle);

                if (TextUtils.isDigitsOnly(subStrEnd))
                    maxNum = Integer.parseInt(subStrEnd);
                else
                    maxNum = getIntValue(ctx, subStrEnd, localBundle);

            } else {
                if (TextUtils.isDigitsOnly(innardsRaw)) {
                    maxNum = Integer.parseInt(innardsRaw);
                    minNum = maxNum;
                } else {
                    maxNum = getIntValue(ctx, innardsRaw, localBundle);
                    minNum = maxNum;
                }
            }
        }


        if (maxNum == -1)
            maxNum = countVariables(ctx, baseNameWasKnownBound, VARS_ARRAY_END_NUMBER, localBundle);

        // Integer.MAX_VALUE, which ">" can get from countVariables for a local name without a
        // bundle, yields an empty list.
        if (minNum != Integer.MAX_VALUE) {
            // negative start values select a count rather than a range
            if (minNum < -1) {
                // Example: three elements give ["3"] for "#"; with %arr1 and %arr5 present "#<"
                // gives ["5"] and "#>" gives ["1"].
                results.add(String.valueOf(countVariables(ctx, baseNameWasKnownBound, minNum, localBundle)));

            } else {
                // only an explicit "a:b" with a above b runs downward
                int step = (minNum > maxNum && innardsRaw.indexOf(':') > 0 && !innardsRaw.endsWith(":") ? -1 : 1);
                for (int i = minNum; step > 0 ? i <= maxNum : i >= maxNum; i += step) {
                    String thisVarName = baseNameWasKnownBound + String.valueOf(i);
                    String value = getVarValueOrEmpty(ctx, thisVarName, localBundle);

                    // A missing or empty element is reported by its own name, such as "%arr2".
                    if (TextUtils.isEmpty(value) || value.equals(""))
                        value = thisVarName;

                    results.add(value);
                }
            }
        }

        return results;
    }

    /**
     * Element numbers of baseName whose value StringMatcher accepts for the pattern, sorted
     * ascending; a local base with a null bundle yields an empty list.
     */
    private static synchronized List findMatchingIndices(Context context, String baseName, String val, Bundle localBundle) {
        List varIndices = new ArrayList();
        SharedPreferences prf = getVarPrefs(context);
        int baseLength = baseName.length();

        boolean isLocal = isLocalName(baseName);
        Set keys = isLocal ? (localBundle != null ? localBundle.keySet() : null) :
                        prf.getAll().keySet();
        if (keys != null) {
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.length() > baseLength && key.startsWith(baseName)) {
                    String numPart = key.substring(baseLength);
                    Integer thisIndex = FileUtil.parseInteger(numPart);
                    if (thisIndex != null) {
                        String v = isLocal ? localBundle.getString(key) : prf.getString(key, null);
                        if (StringMatcher.matches(val, v))
                            varIndices.add(thisIndex);
                    }
                }
            }

            Collections.sort(varIndices);
        }

        return varIndices;
    }

    /**
     * Only names whose suffix is a non-zero integer count, so "%arr0" is never treated as an
     * element. numberTrim sorts the result naturally.
     */
    // the names of the local variables that a bundle holds
    public static Collection getLocals(Context context, Bundle localBundle) {
        // Keeps the bundle keys isLocalName accepts, so reserved lower-case keys such as
        // %scene_name are included.
        List names = new ArrayList();
        if (localBundle != null)
            for (Object key : localBundle.keySet())
                if (isLocalName((String) key))
                    names.add(key);
        return names;
    }

    /**
     * Example with prefix "%arr": "%arr2" and "%arr10" qualify while "%arrx" does not; a local
     * prefix needs a non-null bundle, since its keySet is read directly.
     */
    public static synchronized List getVarNamesWithPrefix(Context context, String prefix, boolean numberTrim, Bundle localBundle) {
        List varNames = new LinkedList();

        int prefixLen = prefix.length();

        boolean local = isLocalName(prefix);
        Set addressDangers = (local ? localBundle.keySet() : getVarPrefs(context).getAll().keySet());
        Iterator i = addressDangers.iterator();
        while (i.hasNext()) {
            String varName = (String) i.next();

            if (varName.length() > prefixLen && varName.startsWith(prefix)) {
                String numPart = varName.substring(prefixLen);
                Integer thisIndex = FileUtil.parseInteger(numPart);

                if (thisIndex != null && thisIndex != 0)
                	varNames.add(varName);
            }
        }

        if (numberTrim)
            VariableStore.sortVarNamesNatural(varNames);

        return varNames;
    }


    /**
     * Returns null, not an empty list, when %caller1 is missing, and stops at the first missing
     * number.
     */
    public static List getCallerList(Bundle localBundle) {
        List caller = null;

        if (localBundle != null) {
            String varName = "%caller" + 1;
            int index = 2;

            while (localBundle.containsKey(varName)) {
                if (caller == null)
                    caller = new ArrayList();

                caller.add(localBundle.getString(varName));

                varName = "%caller" + index;
                index++;
            }
        }


        return caller;
    }


    /**
     * Returns the live set itself, so callers see later recordings as they happen.
     */
    public static Set getActiveIndices() {
        return activeIndices;
    }


    /**
     * Sorts in place with a UserVarComparator through FileUtil.sortList.
     */
    private static void sortUserVars(List list) {
        FileUtil.sortList(list, new UserVarComparator(), "Variables", "doUserVarSort");
    }

    public static boolean isActiveIndex(int index) {
        return activeIndices.contains(index);
    }


    /**
     * True for the names in builtinNames and for "%priority", for which getBuiltinIndex still
     * reports -1.
     */
    public static boolean isBuiltinVar(String name) {
        return (!(getBuiltinIndex(name) == -1)) || name.equals("%priority");
    }

    /**
     * Silent maps to "on", normal to "off" and vibrate to "vibrate"; an unknown mode is logged and
     * reads "off".
     */
    public static String silentModeName(int ringerMode) {
        String rval = "off";
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                rval = boolToOnOff(true);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                rval = "vibrate";
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                rval = boolToOnOff(false);
                break;
            default:
                TaskerLog.logWarn("Variables", "getSilentModeDescr: unknown mode " + ringerMode);
                break;
        }

        return rval;
    }

    /**
     * Reads raw values only: a local from the bundle, which must be non-null, and a global through
     * getStoredString, so built-ins are not computed and a missing global gives "".
     */
    public static synchronized String getVarFromBundleOrStore(Context ctx, String varName, Bundle bundle) {
        return isLocalName(varName) ? bundle.getString(varName) : getStoredString(ctx, varName);
    }

    /**
     * Index 20 is %CLIP.
     */
    public static boolean isNamedIndexActive() {
        return isActiveIndex(20);
    }

    // Checks the package signature once, unless running as the kid app.
    public static boolean checkSignature(Context context) {
        // The result is cached after the first call and defaults to true; it becomes false only
        // when the package reports exactly one signature whose hashCode differs from the expected
        // constant, and any exception during the lookup leaves true.
        if (signatureValid == null) {
            signatureValid = new Boolean(true);
            if (!(Kid.checkNotTaskerBuild(context))) {
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);

                    if (packageInfo != null) {
                        if (packageInfo.signatures != null) {
                            if (packageInfo.signatures.length == 1) {
                                if (packageInfo.signatures[0].hashCode() != 362962616)
                                    signatureValid = new Boolean(false);
                            }

                        }
                    }
                } catch (Exception e) { }
            }
        }

        return (signatureValid.booleanValue());
    }


    /**
     * Index 47 (%LAPP) always reports unavailable, 90 (%VOICE) follows ActionSpecs, 45
     * (%INTERRUPT) follows interruption filter support, and 49, 64, 84, 43 and 58 follow the
     * light, pressure, ambient temperature, humidity and magnetic field sensors; every other index
     * reports available.
     */
    public static boolean isAvailableForPlatform(Context ctx, int index) {
        if (index == 47) {
            return false;
        } else if (index == 90) {
            return ActionSpecs.isAvailable(903);
        } else if (index == 45) {
            return InterruptionFilterHelper.isSupported();
        } else if (index == 49) {
            return FileUtil.hasSensor(ctx, Sensor.TYPE_LIGHT);
        } else if (index == 64) {
            return FileUtil.hasSensor(ctx, Sensor.TYPE_PRESSURE);
        } else if (index == 84) {
            return FileUtil.hasSensor(ctx, Sensor.TYPE_AMBIENT_TEMPERATURE);
        } else if (index == 43) {
            return FileUtil.hasSensor(ctx, Sensor.TYPE_RELATIVE_HUMIDITY);
        } else if (index == 58) {
            return FileUtil.hasSensor(ctx, Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            return true;
        }
    }

    /**
     * Key presence in the store only; a built-in counts only if a value was stored under its name.
     */
    public static synchronized boolean hasStoredVar(Context ctx, String name) {
        return getVarPrefs(ctx).contains(name);
    }

    /**
     * Whole-string match, so "%idx" and "%%idx" pass while "%i" and "%arr(1)" fail.
     */
    public static boolean isSimpleVarName(String s) {
        Matcher m = simpleVarPattern.matcher(s);
        return m.matches();
    }

    /**
     * The seven AudioManager stream constants in the map are distinct, so the first hit is the
     * only one; an unmapped stream gives null.
     */
    public static String findVolumeNameByStream(int stream) {
        String varName = null;

        Iterator iter = volumeStreams.keySet().iterator();
        while (iter.hasNext()) {
            String thisVarName = (String) iter.next();
            int thisStreamCode = ((Integer) volumeStreams.get(thisVarName)).intValue();

            if (thisStreamCode == stream) {
                varName = thisVarName;
                break;
            }
        }

        return varName;
    }

    /**
     * Raw stored value, or "" when missing; built-ins are not computed here.
     */
    public static synchronized String getStoredString(Context context, String name) {
        return getStoredValue(context, name, "");
    }


    /**
     * The first fix announces %LOC and %LOCACC, plus %LOCALT and %LOCSPD when the fix has them;
     * later fixes announce only when the fix time changed, %LOCTMS always and the others when
     * their field differs. Only broadcasts are sent, since the values are computed when read.
     */
    public static synchronized void updateGpsFix(Context context) {

        Location location =
            LocationTask.getLastFix(context, LocationManager.GPS_PROVIDER);

        if (location == null) {
            TaskerLog.logInfo("Variables", "got null fix from location manager for GPS");

        } else {
            if (lastGpsLocation == null) {
                broadcastSetIndex(context, 50);
                broadcastSetIndex(context, 51);
                if (location.hasAltitude())
                    broadcastSetIndex(context, 52);
                if (location.hasSpeed())
                    broadcastSetIndex(context, 53);

            } else {
                if (location.getTime() != lastGpsLocation.getTime()) {
                    broadcastSetIndex(context, 54);

                    if (lastGpsLocation.getAccuracy() != location.getAccuracy())
                        broadcastSetIndex(context, 51);
                    if (lastGpsLocation.getLatitude() != location.getLatitude() ||
                            lastGpsLocation.getLongitude() != location.getLongitude())
                        broadcastSetIndex(context, 50);
                    if (location.getAltitude() != lastGpsLocation.getAltitude())
                        broadcastSetIndex(context, 52);
                    if (location.getSpeed() != lastGpsLocation.getSpeed())
                        broadcastSetIndex(context, 53);
                }
            }
        }

        // Runs for a null fix too, so after a gap the next fix is treated as the first.
        lastGpsLocation = location;
    }

    /**
     * Built-in names are global, so the intent goes to MonitorService.dispatchIntent and, being
     * built-in, not to the package broadcast.
     */
    public static void broadcastSetIndex(Context ctx, int varIndex) {
        broadcastVarChange(ctx, "net.ixletro.android.tasker.VSETUM", nameForIndex(varIndex), (Bundle) null);
    }

    /**
     * 78 to 83 are %SMSRF through %SMSRT.
     */
    public static boolean hasActiveRangeA() {
        boolean rval = false;

        for (int index = 78; index <= 83; index++) {
            if (isActiveIndex(index)) {
                rval = true;
                break;
            }
        }
        return rval;
    }

    /**
     * Checks presence only, in the bundle for locals and the store for globals; built-ins are not
     * computed.
     */
    public static synchronized boolean hasVarValue(Context context, String name, Bundle localBundle) {

        return isLocalName(name) ?
                    (localBundle != null) && localBundle.containsKey(name) :
                    hasStoredVar(context, name);
    }

    /**
     * Whole-string match including an optional "(...)" suffix.
     */
    public static boolean isVarNameFull(String varName) {
        Matcher m = argVarPattern.matcher(varName);
        return m.matches();
    }

    /**
     * Goes through getValueOfVar, so a built-in name is computed rather than read from the store.
     */
    public static synchronized String getStoredOrEmpty(Context context, String name) {
        return getValueOfVar(context, name, "");
    }

    public static synchronized String getVarValueOrEmpty(Context ctx, String name, Bundle bundle) {
        return getValueOrDefault(ctx, name, "", true, bundle);
    }

    /**
     * The first fix announces %LOCN only; later fixes with a new time announce %LOCNTMS, plus
     * %LOCNACC and %LOCN when accuracy or position changed. As with GPS, a null fix resets the
     * memory.
     */
    public static synchronized void updateNetworkFix(Context context) {

        Location location =
            LocationTask.getLastFix(context, LocationManager.NETWORK_PROVIDER);

        if (location == null) {
            TaskerLog.logInfo("Variables", "got null fix from location manager for net");

        } else {

            if (lastNetworkLocation == null) {
                broadcastSetIndex(context, 55);

            } else {
                if (location.getTime() != lastNetworkLocation.getTime()) {
                    broadcastSetIndex(context, 57);

                    if (lastNetworkLocation.getAccuracy() != location.getAccuracy())
                        broadcastSetIndex(context, 56);
                    if (lastNetworkLocation.getLatitude() != location.getLatitude() ||
                            lastNetworkLocation.getLongitude() != location.getLongitude()) {
                        broadcastSetIndex(context, 55);
                    }
                }
            }
        }

        lastNetworkLocation = location;
    }


    /**
     * Sends a clear for %FOTO (index 48) without touching the store; the value is computed when
     * next read.
     */
    public static void refreshPhotoVar(Context ctx, int photoCount) {
        broadcastClearVar(ctx, nameForIndex(48));
    }

    /**
     * 12 to 16 are %CODATE, %CODUR, %CONAME, %CONUM and %COTIME.
     */
    public static boolean isIndex12to16Active() {
        boolean rval = false;

        for (int index = 12; index <= 16; index++) {
            if (isActiveIndex(index)) {
                rval = true;
                break;
            }
        }

        return rval;
    }

    /**
     * 8 to 11 are %CDATE, %CNAME, %CNUM and %CTIME.
     */
    public static boolean isRingerIndex(int index) {
        return index == 10 || index == 8 || index == 11 || index == 9;
    }

    /**
     * True for a valid reference carrying a "(...)" suffix, such as "%arr(1)".
     */
    public static boolean isIndexedArrayRef(String varName) {
        return isVarNameFull(varName)  &&  varName.contains("(");
    }

    public static synchronized int countActive() {
        return (activeIndices == null) ? 0 : activeIndices.size();
    }


    public static synchronized String getCachedValue(int index) {
        return cachedValues[index];
    }

    /**
     * %WIN (101) and %NTITLE (62) show a toast when MyAccessibilityService is not running; other
     * indices do nothing.
     */
    public static void warnAccessibility(Context context, int varIndex) {
        if (varIndex == 101 || varIndex == 62) {
            if (!MyAccessibilityService.isRunning(context))
                FileUtil.showToast(context, R.string.warn_accessibility);
        }
    }

    /**
     * Accepted suffixes are "#", "#<", "#>", "<", ">", "#?" with anything after it, digits only,
     * or a simple variable name; "%arr(2)" and "%arr(%idx)" pass, while "%arr()" and "%arr(2:4)"
     * fail even though expandRangeSpec handles both.
     */
    public static boolean isWellFormedRef(String varNameOrRef) {
        boolean rval;
        if (isVarNameFull(varNameOrRef)) {
            rval = true;
            int lastBktPos = varNameOrRef.lastIndexOf("(");
            if (lastBktPos != -1) {
                String innardsRaw = varNameOrRef.substring(lastBktPos + 1, varNameOrRef.length()-1);

                if (TextUtils.isEmpty(innardsRaw)) {
                    rval = false;
                } else if (innardsRaw.equals("#")) {
                } else if (innardsRaw.equals("#<")) {
                } else if (innardsRaw.equals("#>")) {
                } else if (innardsRaw.equals("<")) {
                } else if (innardsRaw.equals(">")) {
                } else if (innardsRaw.startsWith("#?")) {
                } else if (TextUtils.isDigitsOnly(innardsRaw)) {
                } else if (isSimpleVarName(innardsRaw)) {
                } else {
                    rval = false;
                }
            }
        } else {
            rval = false;
        }

        return rval;
    }


    public static void broadcastSetVar(Context ctx, String name) {
        broadcastVarChange(ctx, "net.ixletro.android.tasker.VSETUM", name, (Bundle) null);
    }

    /**
     * Looks one level down only: each folder directly under DCIM on external storage whose name
     * does not start with "." is scanned for files ending ".jpg", case-sensitively, and the newest
     * by lastModified wins. Files directly in DCIM are not considered, and null comes back when
     * nothing qualifies.
     */
    private static String findLatestPhotoPath() {

        String latestPhotoPath = null;

        final String extSDirLoc = "DCIM";
        File extSDir = FileUtil.getExternalStorageDir();
        if (extSDir != null) {

            File photoDirectory = new File(extSDir, extSDirLoc);
            if (photoDirectory.exists()) {

                long lastTimeModified = 0;
                long thisTimeModified;

                File [] picDirs = photoDirectory.listFiles();
                if (picDirs != null) {

                    for (int i = 0; i < picDirs.length; i++) {
                        if (picDirs[i].isDirectory()) {
                            String dir = picDirs[i].getName();
                            if (dir.charAt(0) != '.') {
                                File [] pictures = (new File(photoDirectory, dir)).listFiles();
                                if (pictures != null) {
                                    for (int j = 0; j < pictures.length; j++) {
                                        File aFile = pictures[j];
                                        String aPhotoName = aFile.getName();

                                        if (aFile.isFile()&&
                                                aPhotoName.endsWith(".jpg")) {
                                            thisTimeModified = aFile.lastModified();
                                            // The strict comparison keeps the first file found
                                            // when times are equal.
                                            if (thisTimeModified > lastTimeModified) {
                                                lastTimeModified = thisTimeModified;
                                                latestPhotoPath = new File(FileUtil.resolveDir(picDirs[i]), aPhotoName).toString();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return latestPhotoPath;
    }


    private static void broadcastClearVar(Context ctx, String name) {
        broadcastVarChange(ctx, "net.ixletro.android.tasker.VCLEARUM", name, (Bundle) null);
    }

    /**
     * Checks for a stored %MTRACK key (index 59).
     */
    private static synchronized boolean isTaskerPlayingVar(Context ctx, int varIndex) {
        return hasStoredVar(ctx, nameForIndex(59));
    }

    /**
     * Only the first reference is tested, so "%XYZ then %abc" returns false.
     */
    public static boolean hasLocalVarRef(String s) {
        Matcher m = simpleVarPattern.matcher(s);
        if (m.find()) {
            String firstVar = m.group();
            if (isLocalName(firstVar))
                return true;
        }

        return false;
    }

    /**
     * Stored %MTRACK value, or "" when absent.
     */
    private static synchronized String getTaskerTitle(Context context, int index) {
        return getStoredString(context, nameForIndex(59));
    }

    /**
     * Example: %arr1=a and %arr3=c give [a, null, c]; values come raw from the bundle or the
     * store.
     */
    public static synchronized List getArrayValuesWithGaps(Context ctx, String baseName, Bundle localBundle) {
        List values = listWithGaps(ctx, baseName, localBundle);
        for (int i = 0; i < values.size(); i++) {
            String varName = (String) values.get(i);
            if (varName != null)
                values.set(i, getVarFromBundleOrStore(ctx, varName, localBundle));
        }
        return values;
    }

    /**
     * Null text gives false.
     */
    public static boolean containsAnyVarRef(final String s) {
        boolean fail = true;
        if (s != null) {
            Matcher m = simpleVarPattern.matcher(s);
            if (m.find())
                fail = false;
        }

        return !(fail);
    }

    /**
     * Removes names formed by wcSpec followed by a non-zero integer, such as %arr1 and %arr12 for
     * "%arr", and returns how many; nothing is broadcast.
     */
    public static synchronized int removeVarsMatching(Context ctx, String wcSpec, Bundle localBndl) {
        List varNames = getVarNamesWithPrefix(ctx, wcSpec, false, localBndl);
        int count = varNames.size();

        if (count > 0) {
            if (isLocalName(wcSpec)) {
                Iterator nit = varNames.iterator();
                while (nit.hasNext())
                    localBndl.remove((String) nit.next());

            } else {
                SharedPreferences.Editor editor = getVarPrefs(ctx).edit();

                Iterator nit = varNames.iterator();
                while (nit.hasNext())
                    editor.remove((String) nit.next());

                editor.commit();
            }
        }

        return count;
    }

    /**
     * -1 for any name not in builtinNames.
     */
    public static int getBuiltinIndex(String name) {
        Integer index = (Integer) builtinIndex.get(name);
        return (index == null ? -1 : index);
    }

    public static synchronized boolean isVarSet(Context context, String rawName, Bundle localBundle) {
        boolean rval = false;
        // Resolves indirection, then single-element array references, so "%arr(2)" tests "%arr2"
        // and a range reference is never set. With no bundle only the store is checked; otherwise
        // the bundle for locals and the store for globals. A built-in without a stored value
        // counts as set when getValueOfVar returns non-null for a null default, so %SDK is set
        // while %CELLID depends on a known cell id.
        String name = resolveIndirectName(context, rawName, localBundle, true, "isSet");


        if (name != null) {
            name = resolveArrayIndex(context, name, localBundle, "var/isset");
            if (name != null) {
                boolean isBuiltin = isBuiltinVar(name);


                if (localBundle == null ?
                        hasStoredVar(context, name) :
                        hasVarValue(context, name, localBundle))
                    rval = true;

                else if (!(isBuiltin))
                    rval = false;


                else if (getValueOfVar(context, name, null) == null)
                    rval = false;
                else
                    rval = true;
            }
        }

        return rval;
    }

    public static boolean isIndexListed(String name) {
        // Non-built-ins map to -1, which is not listed, so they give false.
        int i = getBuiltinIndex(name);
        return listedIndices.contains(i);
    }

    // a well-formed reference to the user's own variable or to a built-in the variable list shows
    public static boolean isUsableName(String name) {
        // Example: "%BLUE" (index 3) is listed and usable, "%BATT" (index 2) is not, and a user
        // name such as "%myvar" is.
        return isWellFormedRef(name) && (!isBuiltinVar(name) || isIndexListed(name));
    }

    private static int getIntValue(Context ctx, String varName, Bundle localBundle) {
        // Resolves the name as text with zeroUndef, so unset gives "0", and text that does not
        // parse as an integer also gives 0: %idx holding "3" gives 3, holding "x" gives 0.
        String value = getVariableText(ctx, varName, true, localBundle);
        Integer i = FileUtil.parseInteger(value);
        return (i == null ? 0 : i);
    }

    public static String stripTrailingDigits(String s) {
        // "%arr12" becomes "%arr"; the whole trailing digit run is removed.
        return s.replaceFirst("[0-9]+$", "");
    }


    // Array element names in index order, with null where an index is missing.
    private static synchronized List listWithGaps(Context ctx, String s, Bundle localBundle) {
        // Relies on the natural sort from getVarNamesWithPrefix. Example: %arr1 and %arr3 give
        // ["%arr1", null, "%arr3"], since maxSoFar is 2 when %arr3 arrives and one null fills slot
        // 2.
        List resultVars = new ArrayList();

        List rawVars = getVarNamesWithPrefix(ctx, s, true, localBundle);
        int maxSoFar = 1;

        Iterator i = rawVars.iterator();
        while (i.hasNext()) {
            String rawName = (String) i.next();

            String strippedName = stripTrailingDigits(rawName);
            int index = FileUtil.parseInteger(rawName.substring(strippedName.length()));

            for (int j = maxSoFar; j < index; j++)
                resultVars.add(null);

            resultVars.add(rawName);
            maxSoFar = Math.max(maxSoFar, index) + 1;
        }


        return resultVars;
    }

    public static boolean endsWithDigit(String s) {
        // s must be non-empty, as charAt(-1) throws.
        char c = s.charAt(s.length() - 1);
        return c >= '0' && c <= '9';
    }

    public static String trimTrailingNumber(String s) {
        // Same regex as stripTrailingDigits.
        return s.replaceFirst("[0-9]+$", "");
    }

    // Local names have no upper-case letters and are not just a prefix followed by digits.
    public static boolean isLocalName(String p) {
        // Examples: "%foo" and "%%ptr" are local, "%Foo" and "%FOO" are global, and "%9" is global
        // because its only non-digit is the prefix; a null name logs a warning and counts as
        // global.
        boolean retVal = true;


        if (p == null) {
            TaskerLog.logWarn("Variables", "ilvn: null name");
            retVal = false;
        } else {
            int nDigits = 0;
            for (int i = 0, length = p.length(); i < length; i++) {
                char c = p.charAt(i);
                if (Character.isUpperCase(c)) {
                    retVal = false;
                    break;
                }
                if (Character.isDigit(c))
                    nDigits++;
            }
            if (retVal)
                retVal = (nDigits != p.length() - 1);
        }

        return retVal;
    }

    public static String toCamelCaseRefs(String original) {

        // Upper-cases the first lower-case letter of each local reference, which makes it a global
        // name: "%foo(2)" becomes "%Foo(2)" and "%FOO" stays. Null or empty text is returned
        // unchanged.
        if (!(TextUtils.isEmpty(original))) {

            Matcher matcher = argVarPattern.matcher(original);
            StringBuilder sb = new StringBuilder();

            int lastEnd = 0;
            while (matcher.find()) {
                int startPos = matcher.start(), endPos = matcher.end();

                sb.append(original.substring(lastEnd, startPos));

                String match = matcher.group();
                if (isLocalName(match)) {
                    StringBuilder subSB = new StringBuilder();

                    boolean ucseen = false;
                    for (int i = 0; i < match.length(); i++) {
                        char c = match.charAt(i);

                        if (!(ucseen) && Character.isLowerCase(c)) {
                            c = Character.toUpperCase(c);
                            ucseen = true;
                        }
                        subSB.append(c);
                    }
                    sb.append(subSB.toString());

                } else {
                    sb.append(match);
                }

                lastEnd = endPos;
            }

            original = sb.append(original.substring(lastEnd, original.length())).toString();
        }

        return original;
    }

    public static String dropFirstChar(String s) {
        // "%%x" becomes "%x"; an empty string throws.
        return s.substring(1, s.length());
    }

    public static boolean isDoublePrefixed(String s) {
        // True for "%%name", false for null or strings shorter than two characters.
        return s != null &&
            s.length() > 1 &&
            s.charAt(0) == prefixChar &&
            s.charAt(1) == prefixChar;
    }


    private static int trailingDigitStart(String str) {
        // Index where the trailing digit run starts: "%arr12" gives 4 and "123" gives 0, while -1
        // means the string does not end in a digit.
        int i = str.length();
        while (i > 0 && Character.isDigit(str.charAt(i-1)))
            i--;
        return (i == str.length()) ? -1 : i;
    }


    /**
     * Recorded built-in indices; its initializer runs after the static blocks above, which do not
     * touch it.
     */
    private static Set activeIndices = new HashSet();

}
