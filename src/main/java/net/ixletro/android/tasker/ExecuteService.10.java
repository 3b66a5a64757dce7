/*
 * Runs single task actions for a service. Each helper reads its arguments from a TaskAction,
 * expands variables against the per-run extras Bundle, does one platform operation and returns an
 * int status for the caller. The operations are broadcasts, media scans, regex edits, reflective
 * calls, location requests, preference edits and map or app intents. Shared state includes the
 * tasks list, which doReturn walks under its own lock, and the static location listeners, which
 * startLocationFix registers only while none is held. Most helpers return -3 before any side
 * effect when an argument reader yields Integer.MAX_VALUE or a name evaluates to null.
 */
package net.ixletro.android.tasker;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ExecuteService extends MyService
            implements MediaRecorder.OnErrorListener {

    /**
     * Holds Task objects; doReturn synchronizes on this list and searches each entry's child ids
     * to find the parent of a returning task.
     */
    List tasks = new ArrayList();
    private long lastTime = -1;
    private boolean audioFocusHeld = false;
    private static boolean paused;
    private static final String WAIT_FIX_GROUP = "Fix Group";

    private static Object lock = new Object();
    private static volatile Bitmap sharedBitmap = null;
    private static volatile boolean sharedFlag = false;
    private static Map sharedMap = new HashMap();

    /**
     * Set to true once startLocationFix registers the network listener.
     */
    private boolean active3 = false;
    boolean active = false;
    /**
     * Both are reset by startLocationFix before any listener is registered, so values from an
     * earlier fix request do not carry over.
     */
    Location lastLocation = null;
    int failureCount = 0;

    // network location listener
    private static LocationListener locationListener = null;
    /**
     * Static, so one registration is shared by every instance; a non-null value makes
     * startLocationFix refuse to register another listener for that provider.
     */
    private static LocationListener gpsListener = null;

    private static int counter = 0;

    /**
     * startLocationFix stores a deadline here under WAIT_FIX_GROUP when it is asked to clear
     * existing waits.
     */
    private Map expiryMap = new HashMap();

    /**
     * Maps the boolean to 0 or 1 and passes it through resolveToggle, so a wanted value of 2 flips
     * it; for example, current true and wanted 2 gives 1 - 1 = 0, which is false.
     */
    private boolean resolveBooleanToggle (boolean current, int wanted) {
        return resolveToggle(current ? 1 : 0, wanted) == 1;
    }

    // a wanted value of 2 means toggle the current value
    private static int resolveToggle (int current, int wanted) {
        // A current value of -1 cannot be flipped, so the result becomes -1 and a warning is
        // logged. Otherwise 2 becomes 1 - current (current 0 gives 1), and any other wanted value
        // passes through unchanged.
        if (wanted == 2) {
            if (current == -1) {
                TaskerLog.logWarn("E", "ignoring toggle of unknown value");
                wanted = -1;
            } else
                wanted = 1 - current;
        }
        return wanted;
    }

    /**
     * The type code picks one extra name. Exactly one of the int, string or boolean branches fills
     * the primary extra from slot 1, and type 762 also adds a second string from slot 2. The
     * widget target comes from string slot 0, with its first " / " collapsed to "/". The broadcast
     * is sent only while result is still -1.
     */
    private int sendZoomElement (int type, TaskAction action, Bundle extras) {
        String intentExtraParm0 = null, intentExtraBoolName = null, intentExtraParm2 = null, intentExtraIntName = null;

        switch (type) {
            case 721: intentExtraBoolName = "visible"; break;
            case 740: intentExtraParm0 = "text"; break;
            case 742: intentExtraParm0 = "textColour"; break;
            case 761: intentExtraParm0 = "uri"; break;
            case 760: intentExtraIntName = "alpha"; break;
            case 741: intentExtraIntName = "textSize"; break;
            case 793: intentExtraIntName = "activeState"; break;
            case 762: intentExtraParm0 = "startColour"; intentExtraParm2 = "endColour"; break;
            // The default case only logs, so all extra names stay null, result falls through to -3
            // and nothing is broadcast.
            default: TaskerLog.logError("E", "unhandled zoom element action: " + type);
        }

        final Intent intent = makeWidgetIntent(VariableStore.getVariableValue(this, action.getStringArg(0).getValue(), extras).replaceFirst(" / ", "/"));

        int result = -1;

        if (intentExtraIntName != null) {
            int value = evaluateIntArg(action, 1, extras);
            // An unreadable int argument makes the method return -3 and skips the broadcast.
            if (value == Integer.MAX_VALUE)
                result = -3;
            else
                intent.putExtra(intentExtraIntName, value);

        } else if (intentExtraParm0 != null)
            intent.putExtra(intentExtraParm0, VariableStore.getVariableValue(this, action.getStringArg(1).getValue(), extras));

        else if (intentExtraBoolName != null)
            intent.putExtra(intentExtraBoolName, action.getNumberArg(1).isOn());

        else
            result = -3;

        // The second string extra is added regardless of which primary branch ran.
        if (intentExtraParm2 != null)
            intent.putExtra(intentExtraParm2, VariableStore.getVariableValue(this, action.getStringArg(2).getValue(), extras));

        if (result == -1)
            sendBroadcast(intent);

        return result;
    }

    /**
     * An empty filename expression means the external root is scanned; otherwise the expression is
     * resolved to a File first. Returns -1 unless a directory scan or the root lookup fails.
     */
    private int scanFiles (String logName, String filenameExpr) {
        int result = -1;
        if (filenameExpr.length() > 0) {
            // specified media file
            File file = resolveFile(filenameExpr, logName, true, false, true, true);
            TaskerLog.logInfo("E", logName + ": scan " + file);

            // Plain files and paths that do not exist go to MediaScanner.scanFile, followed by a
            // fixed 1000 ms wait whose outcome is not checked. Existing directories use
            // scanMediaFile with a 12500 ms limit, and a false return gives -3.
            if (!file.exists() || !file.isDirectory()) {
                MediaScanner.scanFile(this, file);
                waitFor(1000);
            } else {
                if (!scanMediaFile(file, 12500L))
                    result = -3;
            }
        } else {
            // user wants root scan
            File externalRoot = FileUtil.getExternalRoot();
            TaskerLog.logInfo("E", logName + ": no file spec, scan root " + externalRoot);
            // With no external root, message 1003 is reported and -3 is returned.
            if (externalRoot == null) {
                reportMessage(1003);
                result = -3;
            } else if (FileUtil.getSdkInt() >= 19) {
                if (!scanMediaFile(externalRoot, 12500L))
                    result = -3;
            } else {
                sendBroadcast(FileUtil.getMediaMountedIntent());
            }
        }
        return result;
    }

    /**
     * The intent is sent only when DataStore knows a profile by that name; otherwise a warning is
     * logged and -3 is returned.
     */
    private int sendProfileUpdate(String logName, String profileName, int profileTimeStamp) {
        int result = -3;

        Intent intent = new Intent(ExecuteService.this, MonitorService.class);
        intent.setAction("net.example.android.tasker.ANDPROFTUM");

        // Profile name, timestamp and event type 9986 travel as extras to MonitorService, which is
        // started through startWithIntent rather than startService.
        if (DataStore.getInstance(this).hasProfileNamed(profileName)) {
            intent.putExtra("pfname", profileName);
            intent.putExtra("pfttp", profileTimeStamp);
            intent.putExtra("eventType", 9986);
            MonitorService.startWithIntent(this, intent);

            result = -1;
        } else
            TaskerLog.logWarn("E", logName + ": unknown profile " + profileName);

        return result;
    }

    /**
     * Slot 0 names the variable to search and slot 5 names an array that receives the matches
     * (empty means don't store). Slot 1 is the pattern, slots 2 to 4 are the case, multiline and
     * first-only flags, slot 6 turns on replacement and slot 7 is the replacement text.
     */
    private int searchAndReplace (String logName, TaskAction action, Bundle extras) {
        int result = -1;

        final String varName = evaluateActionText(this, action, 0, extras);
        final String patternText = evaluateActionText(this, action, 5, extras);

        // variable
        if (varName == null || patternText == null)
            result = -3;
        else if (!VariableStore.isVariableSet(this, varName, extras)) {
            TaskerLog.logWarn("E", logName + ": undefined variable: " + varName);

            result = -3;
        } else {
            // pattern
            final String search = evalArg(action, 1, extras);
            // case insensitive
            final boolean caseInsensitive = isSlotActive(action, 2);

            // multiline
            boolean multiLine = isSlotActive(action, 3);
            // one match only
            boolean once = isSlotActive(action, 4);

            // store matches
            final boolean storePattern = (patternText.length() > 0);

            // replace
            boolean doReplace = isSlotActive(action, 6);

            // The match array is cleared before searching, so elements from an earlier run cannot
            // survive alongside the new matches.
            if (storePattern)
                VariableStore.clearArray(this, patternText, extras);

            // get data string
            final String data = VariableStore.readValue(this, varName, extras);

            // try to pre-compile regex
            Pattern pattern = null;
            Matcher matcher;
            {
                // The flags are OR-ed into one compile mode. A syntax error logs, leaves pattern
                // null and sets -3, and the result check below then keeps the null pattern from
                // being used.
                int mode = 0;
                if (caseInsensitive)
                    mode |= Pattern.CASE_INSENSITIVE;
                if (multiLine)
                    mode |= Pattern.MULTILINE;

                try {
                    pattern = Pattern.compile(search, mode);
                } catch (PatternSyntaxException pse) {
                    TaskerLog.logWarn("E", logName + ": bad search pattern: " + search);
                    result = -3;
                }
            }

            // apply regex
            if (result == -1) {
                matcher = pattern.matcher(data);
                String match;

                int matchCount = 0;
                // Counts matches and stops after the first when once is set. For example, data
                // "a1b2" with pattern \d stores "1" and "2", or only "1" with once.
                while (matcher.find()) {
                    match = matcher.group();

                    matchCount++;

                    // got match, store it
                    if (storePattern)
                        VariableStore.setArrayElement(this, patternText, Integer.MAX_VALUE, match, false, extras);

                    if (once)
                        break;
                }

                // replace wanted
                if (doReplace && matchCount > 0) {
                    final String replText = evalArg(action, 7, extras);
                    matcher.reset();
                    String result2 = once ? matcher.replaceFirst(replText) : matcher.replaceAll(replText);
                    VariableStore.setVariable(this, varName, result2, true, extras, logName);
                }
            }
        }

        return result;
    }

    /**
     * Picks a value in the inclusive range from slot 1 to slot 2. For example, min 3 and max 5
     * gives nextInt(3) in 0..2, plus 3, so 3..5; equal bounds always give min, and max below min
     * returns -3.
     */
    private int setRandomInt (String logName, TaskAction action, Task task, Bundle extras) {
        int result = -1;
        Random random = new Random();

        String varName = evaluateActionText(this, action, 0, extras);

        // range
        final int min = readIntArg(action, 1, false, false, extras);
        final int max = readIntArg(action, 2, false, false, extras);

        // check
        if (varName == null || min == Integer.MAX_VALUE || max == Integer.MAX_VALUE)
            result = -3;
        else if (max < min) {
            TaskerLog.logWarn("E", logName + ": odd range: " + min + " - " + max);
            result = -3;
        } else {
            // ok do it
            runTaskEventForAction(varName, Integer.toString(random.nextInt(max - min + 1) + min), task, logName);
        }

        return result;
    }

    /**
     * Slot 0 names the return variable, slot 1 the target expression, slot 2 the function spec
     * "name(params)", and slots 3 onward give one argument each. Returns -1 only when the call ran
     * and storeReturnValue succeeded; every other path leaves -3.
     */
    private int invokeReflection (String logName, TaskAction action, ActionContext context, Bundle extras) {
        int result = -3;

        final String retVarName = evaluateActionText(this, action, 0, extras);

        // target object
        final String mCallExpr = evalArg(action, 1, extras);

        // A null return variable name returns -3 before anything is resolved.
        if (retVarName != null) {
            FunctionUtil.init(this);
            ReflectTarget target = FunctionUtil.resolve(this, mCallExpr, RefMode.Both, context, extras, null, null, "target");

            // method call
            {
                final String callSpec = evalArg(action, 2, extras);
                final String[] parts = FunctionUtil.parseFunctionSpec(callSpec);
                if (parts == null)
                    TaskerLog.logWarn("E", logName + ": bad function spec: " + callSpec);
                else {
                    final String methodName = parts[0];
                    final String paramString = parts[1];

                    final String returnClassSpec;
                    final Class returnClass;
                    // For "assign", a return name starting with % is treated as a String variable,
                    // while any other name is resolved as a class. That class also serves as the
                    // target class.
                    if (methodName.equals("assign")) {
                        // for assign, the return class comes from the return variable
                        if (retVarName.startsWith("%")) {
                            returnClassSpec = String.class.getName();
                            returnClass = String.class;
                        } else {
                            returnClassSpec = retVarName;
                            returnClass = FunctionUtil.resolve(this, returnClassSpec, RefMode.Obj, context, extras, null, null, "returnclass").getTargetClass("retvar");
                        }
                    } else {
                        // For every other method, the return class is parsed out of the parameter
                        // string and resolved in class mode.
                        returnClassSpec = FunctionUtil.getReturnClassSpec(paramString, true);
                        returnClass = FunctionUtil.resolve(this, returnClassSpec, RefMode.Cls, context, extras, null, null, "returnval").getTargetClass("retnovar");
                    }
                    final Class[] paramClasses = FunctionUtil.parseParamClasses(paramString); // null indicates failure

                    final Class targetClass;
                    if (methodName.equals("assign"))
                        targetClass = returnClass;
                    else
                        targetClass = target.getTargetClass("target");

                    // Each of these three null checks only logs, leaving the result at -3.
                    if (targetClass == null)
                        TaskerLog.logWarn("E", logName + ": failed to init target class " + mCallExpr);
                    else if (returnClass == null)
                        TaskerLog.logWarn("E", logName + ": failed to init return class " + returnClassSpec);
                    else if (paramClasses == null)
                        TaskerLog.logWarn("E", logName + ": failed to init param classes");
                    else {
                        List<Object> argObjects = new ArrayList<Object>();
                        // Empty argument slots pass null. Class-typed parameters resolve in Both
                        // mode and are converted to a Class, and an array target becomes the array
                        // class with the resolved number of dimensions.
                        for (int i = 0; i < paramClasses.length; i++) {
                            String s = action.getStringArg(i + 3).getValue();
                            if (TextUtils.isEmpty(s))
                                argObjects.add(null);
                            else {
                                Class paramClass = paramClasses[i];
                                boolean wantClass = (paramClasses[i] == Class.class);
                                ReflectTarget targetArg = FunctionUtil.resolve(this, s, wantClass ? RefMode.Both : RefMode.Obj, context, extras, paramClass, null, "param" + i);
                                // different process for Class params
                                if (wantClass) {
                                    Class argClass = ReflectUtil.toClass(targetArg.value);
                                    if (targetArg.isArray())
                                        argClass = FunctionUtil.toArrayClass(paramClass, targetArg.arrayDimensions);
                                    argObjects.add(argClass);
                                } else
                                    argObjects.add(targetArg.object);
                            }
                            TaskerLog.logInfo("E", "param " + i + " class: " + paramClasses[i]);
                        }

                        try {
                            Object returnVal = null;
                            boolean methodFound = true;

                            // "assign" performs no call; the resolved target object itself becomes
                            // the return value.
                            if (methodName.equals("assign")) {
                                returnVal = target.object;
                            } else if (methodName.equals("new")) {
                                Class progClass = FunctionUtil.refineClass(targetClass, target.className);
                                if (progClass == null)
                                    progClass = targetClass;

                                // For an array target, "new" builds an array whose length is the
                                // first argument. That argument must be an Integer; otherwise the
                                // cast throws, and the catch marks methodFound false.
                                if (target.isArray()) {
                                    try {
                                        returnVal = Array.newInstance(progClass.getComponentType(), (Integer) argObjects.get(0));
                                    } catch (Exception e) {
                                        methodFound = false;
                                        TaskerLog.logInfo("E", logName + ": new " + progClass.getName(), e);
                                    }
                                } else {
                                    // find constructor
                                    Constructor c = null;

                                    try {
                                        // getConstructor matches public constructors with exactly
                                        // these parameter classes. A NoSuchMethodException leaves
                                        // c null, which leads to the warning below.
                                        c = progClass.getConstructor(paramClasses);
                                        if (c == null) {
                                            try {
                                                c = progClass.getDeclaredConstructor(paramClasses);
                                            } catch (NoSuchMethodException nsme2) {
                                                // c is still null
                                            }
                                        }
                                    } catch (NoSuchMethodException nsme) {
                                        // c is still null
                                    }
                                    if (c != null) {
                                        TaskerLog.logInfo("E", "constructor: " + c.toGenericString());
                                        TaskerLog.logInfo("E", "argObjects: " + FileUtil.join(argObjects, ','));
                                        returnVal = c.newInstance(argObjects.toArray());
                                    } else {
                                        TaskerLog.logWarn("E", logName + ": no matching constructor for " + callSpec);

                                        methodFound = false;
                                    }
                                }
                            } else {
                                // find method
                                Method m = ReflectUtil.findMethod(targetClass, methodName, paramClasses);
                                // Falls back to findDeclaredMethod when findMethod returns null,
                                // and setAccessible below lets non-public methods be invoked. A
                                // null target object is accepted only when the target is static.
                                if (m == null)
                                    m = ReflectUtil.findDeclaredMethod(targetClass, methodName, paramClasses);

                                if (m == null) {
                                    TaskerLog.logWarn("E", logName + ": no matching method for " + callSpec);

                                    methodFound = false;
                                } else {
                                    if (target.object == null && !target.isStatic) {
                                        TaskerLog.logWarn("E", logName + ": null object: " + mCallExpr);

                                        methodFound = false;
                                    } else {
                                        TaskerLog.logInfo("E", "targetClass: " + targetClass);
                                        TaskerLog.logInfo("E", "object: " + target.object);
                                        TaskerLog.logInfo("E", "method: " + m.toGenericString());
                                        if (argObjects.size() == 0)
                                            TaskerLog.logInfo("E", "argObjects: zero-length");
                                        else
                                            TaskerLog.logInfo("E", "argObjects: " + FileUtil.join(argObjects, ','));
                                        m.setAccessible(true);
                                        returnVal = m.invoke(target.object, argObjects.toArray());
                                    }
                                }
                            }

                            // The result becomes -1 only if storeReturnValue reports success.
                            // Exceptions from invoke, newInstance or the argument casts are caught
                            // below, logged with a trace, and leave -3.
                            if (methodFound) {
                                TaskerLog.logInfo("E", "return class: " + returnClass + " return val: " + returnVal);
                                if (FunctionUtil.storeReturnValue(this, retVarName, returnClass, returnVal, context, extras))
                                    result = -1;
                            }
                        } catch (Exception e) {
                            TaskerLog.logInfo("E", logName, e);
                            TaskerLog.logTrace("E", 0, e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static int checkAllowed (String description, boolean ignoreListActive) {
        // A false answer from Shell.isAllowed becomes -3 and a true one becomes -1.
        return !Shell.isAllowed(description, ignoreListActive) ? -3 : -1;
    }

    private static int getIntParam(TaskAction action, int origSlotNo) {
        // Reads the raw int value of the slot without the extras Bundle, unlike evaluateIntArg.
        return action.getIntArg(origSlotNo).getIntValue();
    }

    private int evaluateIntArg(TaskAction action, int slotNo, Bundle extras) {
        return readIntParam(this, action, slotNo, true, true, extras);
    }

    /**
     * Mode 0 wants GPS, 1 wants network and 2 wants both. Slot 1 is the wait interval, slot 2 asks
     * to clear existing waits, and slot 3 sets the active field.
     */
    private int startLocationFix (TaskAction action, Bundle extras) {
        final int mode = getIntParam(action, 0);
        final int interval = readIntArg(action, 1, true, false, extras);
        final boolean clearExisting = isSlotActive(action, 2);

        active = isSlotActive(action, 3);

        // mode: 0 GPS, 1 network, 2 both
        boolean wantGPS = (mode == 0 || mode == 2);
        boolean wantNet = (mode == 1 || mode == 2);

        lastLocation = null;
        failureCount = 0;

        final LocationManager locationManager = (LocationManager)ServiceLocator.getService(this, Context.LOCATION_SERVICE, "E", "dgf");
        int result = -3;

        // An unreadable interval returns -3 without touching any listener.
        if (interval != Integer.MAX_VALUE) {
            if (locationManager == null)
                TaskerLog.logError("E", "no location manager");
            else {
                if (wantNet) {
                    if (locationListener == null) {
                        TaskerLog.logInfo("E", "register net listener");
                        locationListener = new LocationUpdateListener(this);
                        // Zero minimum time and distance ask for every update, and passing the
                        // main looper makes the callbacks run on the main thread.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                        active3 = true;
                    } else
                        TaskerLog.logError("E", "couldn't start net fixes, already have location listener");
                }

                if (wantGPS) {
                    if (gpsListener == null) {
                        TaskerLog.logInfo("E", "register GPS listener");
                        // register interest in GPS
                        gpsListener = new GpsLocationListener(this);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());

                        audioFocusHeld = true;
                    } else
                        TaskerLog.logError("E", "couldn't start GPS fixes, already have location listener");
                }

                // Also true when a listener was left from an earlier call, so a request that
                // registered nothing new still starts a wait.
                boolean started = (gpsListener != null || locationListener != null);

                if (started) {
                    // Clearing existing waits stores a deadline in expiryMap and returns -5;
                    // otherwise addWaitType queues the wait and -1 is returned.
                    if (clearExisting) {
                        result = -5;
                        expiryMap.put(WAIT_FIX_GROUP, futureMillis(interval));
                    } else {
                        addWaitType(WAIT_FIX_GROUP, interval);
                        result = -1;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Code 99 removes the key, or clears everything when the key is empty. Other codes write only
     * when the key is absent, store an empty key as "*", and with code 95 store "block" instead of
     * the value. Always returns -1.
     */
    private int editPreference (TaskAction action, String key, String value) {
        final int actionCode = action.getCode();

        SharedPreferences sharedPreferences = getSharedPreferences(AppPreferences.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final boolean exists = (sharedPreferences.contains(key));

        if (actionCode == 99) {
            if (key.length() == 0)
                editor.clear();
            else if (exists)
                editor.remove(key);
        } else if (!exists) {
            if (key.length() == 0)
                key = "*";
            if (actionCode == 95)
                editor.putString(key, "block");
            else
                editor.putString(key, value);
        }

        // commit writes synchronously, so prefsChanged and the listing below see the edited
        // preferences.
        editor.commit();

        FileUtil.prefsChanged(this, false);

        // Code 97 keeps its show flag in slot 2 and the others in slot 1. The listing prints one
        // "key --> value" line per entry, shows "*" as resource text, and falls back to another
        // resource string when the preferences are empty.
        boolean showCurrent = action.getNumberArg(actionCode == 97 ? 2 : 1).isOn();
        if (showCurrent) {
            Map map = sharedPreferences.getAll();
            String text = "";
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String k = (String) entry.getKey();
                if (k.equals("*"))
                    k = ResourceUtil.getString(this, 511, new Object[0]);
                if (text.length() > 0)
                    text += "\n";
                text += k + " --> " + entry.getValue();
            }
            postTaskText(ResourceUtil.getString(this, 1116, new Object[0]), text.length() > 0 ? text : ResourceUtil.getString(this, 362, new Object[0]), 1);
        }

        return -1;
    }

    /**
     * Mode 0 builds a geo: point URI, mode 1 a street-view URI and mode 2 a navigation URI. The
     * URI is then opened with ACTION_VIEW.
     */
    private int openMap (TaskAction action, String addr, String label, Bundle extras) {
        int result = -1;

        // mode: 0 point, 1 street view, 2 navigate
        final int mode = action.getIntArg(0).getIntValue();
        final boolean addressGiven = !TextUtils.isEmpty(addr);

        String url;
        if (mode == 0)
            url = "geo:";
        else if (mode == 1)
            url = "google.streetview:cbll=";
        else
            url = "google.navigation:q=";

        // With an address, street-view mode is rejected with -3, navigate mode appends the
        // address, and point mode builds "geo:0,0?q=" plus the address, with " (label)" added when
        // a label is set.
        if (addressGiven) {
            if (mode == 1) {
                TaskerLog.logError("E", "Open Map: addresses not supported for streetview");
                result = -3;
            }
            else if (mode == 2)
                url += addr;
            else {
                url += "0,0?q=" + addr;
                if (label.length() > 0)
                    url += " (" + label + ")";
            }

        } else {
            // Without an address, string slot 2 must split into exactly two comma-separated parts,
            // for example "51.5,-0.1" giving "geo:51.5,-0.1". Anything else reports message 414
            // and returns -3.
            String unlabelledFix = VariableStore.getVariableValue(this, action.getStringArg(2).getValue(), extras);
            if (unlabelledFix.split(Pattern.quote(",")).length == 2) {
                if (mode == 0 && label.length() > 0)
                    url += "0,0?q=" + unlabelledFix + " (" + label + ")";
                else
                    url += unlabelledFix;
            } else {
                reportMessage(414, new Object[] { action.getName(), unlabelledFix });
                result = -3;
            }
        }

        if (result == -1) {
            // A zoom is appended only when it is readable and not 1: as "&mz=" for a street-view
            // fix, or as "?z=" for an unlabelled point fix. The other combinations only log a
            // warning.
            int zoom = evaluateIntArg(action, 3, extras);
            if (zoom != Integer.MAX_VALUE && zoom != 1) {
                if (mode == 2)
                    TaskerLog.logWarn("E", "Open Map: zoom not valid for Navigate mode ");
                else if (mode == 1) {
                    if (addressGiven)
                        TaskerLog.logWarn("E", "Open Map: zoom not valid for StreetView / Address");
                    else
                        url += "&mz=" + String.valueOf(zoom);
                } else {
                    if (addressGiven)
                        TaskerLog.logWarn("E", "Open Map: zoom not valid for Point / Address");
                    else {
                        if (label.length() > 0)
                            TaskerLog.logWarn("E", "OpenMap: zoom not valid with label");
                        else
                            url += "?z=" + String.valueOf(zoom);
                    }
                }
            }
        }

        TaskerLog.logInfo("E", "URL: " + url);

        // Any exception from starting the view intent is logged and turns the result into -3.
        if (result == -1) {
            try {
                startIntentWithFlags(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), true);
            } catch (Exception e) {
                TaskerLog.logWarn("E", "Open Map: " + e.toString());
                result = -3;
            }
        }

        return result;
    }

    private int doReturn (TaskAction action, Task invokingTask) {
        int result = -1;

        // Without a return variable on the invoking task, nothing is stored and the result stays
        // -1.
        if (invokingTask.hasReturnVariable()) {
            String targetVarNameSpec = invokingTask.getReturnVariable();

            String value = getActionText(action, 0, invokingTask);

            synchronized (tasks) {
                // Every task in the list whose children include the invoking task gets the value.
                // The name is resolved with that parent's local variables; local names are set on
                // the parent task and others are stored globally. A bad name sets -3 but the loop
                // still visits the remaining tasks.
                for (Object o : tasks) {
                    Task task = (Task)o;
                    if (task.hasChildren()) {
                        if (task.getChildIds().contains(invokingTask.getId())) {
                            final String targetVarName = VariableStore.resolveVarName(this, targetVarNameSpec, task.getLocalVars(), "exe/doReturn");
                            if (targetVarName == null) {
                                result = -3;

                                TaskerLog.logError("E", "return: bad return variable: " + targetVarNameSpec);
                            } else if (VariableStore.isLocalName(targetVarNameSpec)) {
                                // local to task
                                task.setLocalVariable(targetVarName, value);
                            } else
                                VariableStore.storeVarWithTag(this,
                                        targetVarName,
                                        value,
                                        "doReturn");
                        }
                    }
                }
            }
        } else {
            // just return success and log
            TaskerLog.logInfo("E", action.getName() + ": skipping return of value, parent didn't specify return variable");
        }

        // When storing did not fail, slot 1 chooses -4 instead of -1.
        if (result == -1)
            result = isSlotActive(action, 1) ?
                result = -4
                :
                -1;

        return result;
    }

    /**
     * Splits a variable's value into numbered elements: a value of "a,b" split on "," in variable
     * x gives x1 = "a" and x2 = "b". Returns -3 when the name does not evaluate or the value is
     * empty.
     */
    private int splitVariable (TaskAction action, Task task, Bundle extras) {
        int result;

        final String varName = evaluateActionText(this, action, 0, extras);

        if (varName == null)
           result = -3;
        else {
            boolean exists = true;
            String varValue;

            // The old array is cleared before the value is read, so elements left from a longer
            // earlier split do not remain.
            VariableStore.clearArray(this, varName, extras);

            if (VariableStore.isVariableSet(this, varName, extras))
                varValue = VariableStore.getValue(this, varName, extras);
            else {
                // An unset variable is expanded as text; if expansion leaves the name unchanged it
                // is treated as empty, which leads to -3 below.
                exists = false;
                varValue = expandText(varName, task);
                if (varValue.equals(varName)) {
                    // apparently not a variable, hence not set or not readable
                    varValue = "";
                }
            }

            if (varValue.length() > 0) {

                result = -1;

                String splitWith = evalArg(action, 1, extras);
                // An empty separator splits on runs of whitespace, and any other separator is
                // taken literally through Pattern.quote. String.split drops trailing empty parts,
                // so "a,,b," gives three elements, the middle one empty.
                String[] parts = (TextUtils.isEmpty(splitWith)) ?
                        varValue.split("\\s+") :
                        varValue.split(Pattern.quote(splitWith));

                // Local names are written into the extras Bundle; global ones go through a single
                // preferences editor committed once after the loop.
                SharedPreferences.Editor editor = VariableStore.isLocalName(varName) ?
                        null :
                        VariableStore.getPrefs(this).edit();

                for (int i = 0; i < parts.length; i++) {
                    String partVarName = varName + String.valueOf(i+1);
                    String partVarValue = parts[i];
                    if (editor == null)
                        extras.putString(partVarName, partVarValue);
                    else
                        editor.putString(partVarName, partVarValue);
                }

                if (editor != null)
                    editor.commit();

                // A change notification is sent only when the variable already existed and slot 2
                // is on, while notifyArraySet always runs after a split.
                if (exists && action.getNumberArg(2).isOn())
                    VariableStore.notifyVariableChanged(this, varName, false, true, true, extras);

                VariableStore.notifyArraySet(this, varName, extras);
            } else {
                TaskerLog.logWarn("E", "can't split unset variable " + varName);

                result = -3;
            }
        }

        return result;
    }

    /**
     * Sends an explicit-class RUN intent with either a sleep flag or a wake flag, adding the note
     * only when waking and non-empty. Returns -3 when startIntentWithFlags reports false.
     */
    private int sendSleepbotIntent (boolean wantSleep, String note) {
        int result = -1;
        final Intent intent = new Intent("android.intent.action.RUN");
        intent.setClassName("com.lslk.sleepbot", "com.lslk.sleepbot.IntentAPI");
        intent.putExtra("key", "app@mail.example");
        intent.putExtra("api", 1);
        intent.putExtra("debug", "alarm1");
        if (wantSleep)
            intent.putExtra("Sleep", true);
        else { // wake
            intent.putExtra("Wake up", true);
            if (note.length() > 0)
                intent.putExtra("Note", note);
        }

        intent.putExtra("DialogFree", true);

        if (!startIntentWithFlags(intent, true))
            result = -3;

        return result;
    }

    /**
     * Reads the current integer setting and resolves it with the user code, so 2 flips 0 and 1
     * while a setting read as -1 passes -1 on to writeSetting.
     */
    private void toggleSetting(int userCode, String text) {
        writeSetting(text, resolveToggle(FileUtil.getSettingInt(getContentResolver(), text), userCode));
    }

    /**
     * The resource string is fetched without format arguments, and the arguments are passed on to
     * reportText instead.
     */
    private void reportMessage (int stringRes, Object... args) {
        reportText(ResourceUtil.getString(this, stringRes, new Object[0]), args);
    }


}
