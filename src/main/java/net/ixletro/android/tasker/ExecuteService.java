/*
 * Carries out individual task actions for a long-running service: listing installed components
 * into numbered variables, phone and radio control, volume, variable arithmetic, voice
 * recognition, alarms, URI playback and scene queries. Each action helper returns -1 for success
 * and -3 for failure, and an int argument that could not be resolved comes back as
 * Integer.MAX_VALUE, which callers must test before using. Variables are read and written through
 * VariableStore together with the scene bundle passed down from the caller. Actions that finish
 * later register a named wait group ("Fix Group", "Voice Group") that a later completion check
 * drops. Static fields are shared by all instances and guarded by dedicated lock objects, while
 * per-run state lives in the instance fields.
 */
package net.ixletro.android.tasker;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    volatile static ProxyState currentState = null;
    volatile static Bundle pendingExtras = null;

    /**
     * Both this and pendingTasks are reset to null together by clearCache().
     */
    static File tempFile = null;
    private static List pendingTasks = null;

    private static int activeCount = 0;
    private static boolean running = false, paused = false;
    private static int counter = 0;
    /**
     * Guards cachedBitmap and busy in releaseBitmap(); both must be read and changed under this
     * lock.
     */
    private static Object lock = new Object();
    private static volatile Bitmap cachedBitmap = null;
    /**
     * While true, releaseBitmap() drops the cached bitmap reference without recycling it.
     */
    private static volatile boolean busy = false;
    private static Object stateLock = new Object();
    private static Pattern pattern = null, altPattern = null;
    private static Map cache = new HashMap();
    /**
     * Held in isTtsDone() so tts cannot change between the null check and the isSpeaking() call.
     */
    private static Object queueLock = new Object();
    /**
     * Held across the whole of checkFixFinished(), so the timeout check and the clearing of the
     * fix wait happen as one step.
     */
    private static Object focusLock = new Object();
    private static LocationListener locationListener = null;
    private static LocationListener gpsListener = null;
    private static Boolean falseFlag = new Boolean(false);
    private static volatile Set activeIds = new HashSet();
    // names of the enabled tasks, refreshed by refreshEnabledGroups()
    private static Set activeGroups = new HashSet();

    private static int lastSelectedIndex = -1;

    private static final int[] mediaKeyCodes = { 87, 85, 88, 85, 86, 85 };

    // music/sound ----

    static volatile HashMap players = new HashMap();

    static volatile MediaPlayer mediaPlayer = null;
    static Object musicLock = new Object();

    static Object mediaPlayerLock = new Object();

    private static MediaRecorder recorder = null;
    private static Object recorderLock = new Object();

    private PendingIntent pendingSceneIntent = null;

    final static Object stopLock = new Object();

    private int focusMode = AudioManager.AUDIOFOCUS_GAIN;
    private TextToSpeech tts = null;

    private long lastTime = -1;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    private File speechFile = null;

    /**
     * Together with active3, tells checkFixFinished() the fix is still in progress; the "Fix
     * Group" wait is only dropped once both are false.
     */
    private boolean audioFocusHeld = false;
    private boolean active3 = false;
    static Object activeLock = new Object();
    private static volatile boolean active2 = false;

    // non-statics

    private Handler handler = null, handler2 = null, uriHandler = null, mainHandler = null, handler3 = null;
    boolean active = false;

    Location lastLocation = null;
    SharedPreferences prefs;
    volatile int status;
    int failureCount = 0;

    /**
     * Holds Task objects; getSceneIds() synchronizes on this list while copying ids out of it.
     */
    List tasks = new ArrayList();
    int lastStartId = 0;
    /**
     * Polled by waitForWimaxState() before each state read, so setting it ends that wait early.
     */
    Boolean timeToLeave = false;

    List listeners = new ArrayList();
    WorkThread workThread = null;

    /**
     * Maps a waiting key to its Task; getMaxSceneZ() looks up each entry of waitingKeys here.
     */
    Map groupTasks = new HashMap();

    /**
     * Wait-group name to deadline in epoch milliseconds; checkFixFinished() treats a missing entry
     * for "Fix Group" as already expired.
     */
    private Map expiryMap = new HashMap();
    volatile Set waitingKeys = new HashSet();

    /**
     * Together with actionStartTime, lets waitForPreviousScene() tell whether a code 48 or 49
     * action began less than 3 seconds ago.
     */
    private int currentActionCode = -1;
    private long actionStartTime = 0L;

    HashMap jsiInstances = new HashMap();
    private Runnable stopRunnable = new TaskRunnerLoop(this);

    /**
     * Reads the type code from arg 0, the filter from arg 1 and the base variable name from arg 2,
     * then writes one numbered variable per match, so a base name "apps" yields apps1, apps2 and
     * so on. Returns -3 for an unknown type or an unresolvable name, and -1 otherwise, even when
     * nothing matched.
     */
    private int listInstalledItems(String taskName, TaskAction action, Bundle sceneBundle)
    {
        int result = -1;
        String itemName = evaluateActionText(this, action, 2, sceneBundle);
        int typeCode = readIntArg(action, 0);
        ComponentKind type = AppInfo.fromCode(typeCode);

        String pattern = evalArg(action, 1, sceneBundle);

        // Old values under this name are removed first, so items from an earlier, longer listing
        // cannot linger above the new count.
        VariableStore.removeVarsMatching(this, itemName, sceneBundle);
        if (type == null) {
            TaskerLog.logWarn("E", taskName + ": bad list type " + typeCode);
            result = -3;
        } else if (itemName == null) {
            result = -3;
        } else {
            int num = 1;

            PackageManager packMan = getPackageManager();

            // Only the component kinds need a PackageManager flag; Packages and Applications keep
            // 0, because packageName and applicationInfo are filled in without one.
            int pmFlags = 0;
            switch (type) {
                case Activities:
                    pmFlags = PackageManager.GET_ACTIVITIES;
                    break;
                case Receivers:
                    pmFlags = PackageManager.GET_RECEIVERS;
                    break;
                case Providers:
                    pmFlags = PackageManager.GET_PROVIDERS;
                    break;
                case Services:
                    pmFlags = PackageManager.GET_SERVICES;
                    break;
            }
            for (PackageInfo pi : packMan.getInstalledPackages(pmFlags)) {
                String packageName = pi.packageName;
                if (!TextUtils.isEmpty(packageName)) {
                    TaskerLog.logInfo("E", "test: " + packageName);
                    if (type == ComponentKind.Packages) {
                        String varVal = packageName;
                        // An empty filter accepts every item; otherwise StringMatcher decides. num
                        // only advances on a match, so the numbering has no gaps.
                        if ((pattern.length() == 0) || (StringMatcher.matches(pattern, varVal))) {
                            runTaskEvent(itemName + String.valueOf(num++), varVal, sceneBundle, taskName);
                        }
                    } else {
                        if (type == ComponentKind.Applications) {
                            ApplicationInfo app = pi.applicationInfo;
                            // Apps are listed only when enabled and declaring a class name, and
                            // the value takes the form package:className.
                            if (app != null && app.enabled && !TextUtils.isEmpty(app.className)) {
                                String varVal = packageName + ":" + app.className;
                                if ((pattern.length() == 0) || (StringMatcher.matches(pattern, varVal))) {
                                    runTaskEvent(itemName + String.valueOf(num++), varVal, sceneBundle, taskName);
                                }
                            }
                        } else {
                            ComponentInfo[] ciList;
                            if (type == ComponentKind.Activities) {
                                ciList = pi.activities;
                            } else if (type == ComponentKind.Receivers) {
                                ciList = pi.receivers;
                            } else if (type == ComponentKind.Providers) {
                                ciList = pi.providers;
                            } else {
                                ciList = pi.services;
                            }

                            if (!FileUtil.isEmptyArray(ciList)) {
                                for (ComponentInfo ci : ciList) {
                                    // Only enabled, exported components with a name are listed,
                                    // each as package:componentName.
                                    if (ci.enabled && ci.exported && !TextUtils.isEmpty(ci.name)) {
                                        String varVal = packageName + ":" + ci.name;
                                        if ((pattern.length() == 0) || (StringMatcher.matches(pattern, varVal))) {
                                            runTaskEvent(itemName + String.valueOf(num++), varVal, sceneBundle, taskName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result = -1;
        }
        return result;
    }

    private static void clearCache()
    {
        tempFile = null;
        pendingTasks = null;
    }

    /**
     * Copies the ids while holding the tasks lock, so the caller can use the array without holding
     * it; an empty task list gives an empty array.
     */
    private int[] getSceneIds()
    {
        int[] ids = null;
        synchronized (this.tasks) {
            ids = new int[this.tasks.size()];
            for (int i = 0; i < this.tasks.size(); i++)
                ids[i] = ((Task) this.tasks.get(i)).getId();
        }
        return ids;
    }

    /**
     * Returns true once the location fix is over and the "Fix Group" wait has been dropped. A fix
     * still running past its deadline, or with no deadline recorded, is force-stopped through
     * updateLocationListeners(true, true, true, true).
     */
    final boolean checkFixFinished()
    {
        boolean retval = false;
        synchronized (focusLock) {
            if (audioFocusHeld || active3) {
                if (!expiryMap.containsKey("Fix Group") || (System.currentTimeMillis() > ((Long) expiryMap.get("Fix Group")).longValue())) {
                    TaskerLog.logInfo("E", "fix timed out, force stop");
                    updateLocationListeners(true, true, true, true);
                }
            }

            // The flags are tested again after any forced stop, so if that stop cleared them the
            // same call can already report completion.
            if (!audioFocusHeld && !active3) {
                TaskerLog.logInfo("E", "fix finished, remove wait flag");
                dropWaitTask("Fix Group");
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Reports true when there is no TTS engine or it has stopped speaking. In the second case
     * onSpeechCompleted() is run first, so finishing the speech and reporting it happen under the
     * same lock.
     */
    final boolean isTtsDone()
    {
        boolean ret = false;
        synchronized (queueLock) {
            if (tts != null) {
                if (!tts.isSpeaking()) {
                    ret = true;
                    onSpeechCompleted("stopTTSIfFinished", null, false);
                }
            } else
                ret = true;
        }
        return ret;
    }

    /**
     * Returns the highest z-index among visible tasks for the current waiting keys. Keys without a
     * task and hidden tasks are skipped, and Integer.MIN_VALUE comes back when none qualify; for
     * z-indexes 3 and 7 the result is 7.
     */
    private int getMaxSceneZ()
    {
        int ret = Integer.MIN_VALUE;
        Iterator it = this.waitingKeys.iterator();
        while (it.hasNext()) {
            Task t = (Task) this.groupTasks.get(((String) it.next()));
            if ((t != null) && (!t.isHidden())) {
                int z = t.getZIndex();
                if (z > ret)
                    ret = z;
            }
        }
        return ret;
    }

    /**
     * Rebuilds the set from scratch under its own lock, so no name of a since-disabled task is
     * left behind. VariableStore is notified after the lock is released.
     */
    final void refreshEnabledGroups()
    {
        synchronized (this.activeGroups) {
            this.activeGroups.clear();
            for (Task t : (List<Task>) tasks)
                if (t.isEnabled())
                    this.activeGroups.add(t.getName());
        }
        VariableStore.notifyChange(this, 76);
    }

    private SharedPreferences getGroupPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(AppConfig.groupPrefsName, 0);
    }

    private SharedPreferences getVarPrefs()
    {
        return getSharedPreferences(AppConfig.varPrefsName, 0);
    }

    /**
     * Scans the variable preferences for their largest value, starting from 0, so an empty store
     * or all-negative values return 0. Every stored value must be an Integer or the cast throws
     * ClassCastException.
     */
    private int getMaxVarValue()
    {
        int ret = 0;
        Map map = getVarPrefs().getAll();
        for (Iterator localIterator = map.entrySet().iterator(); localIterator.hasNext();) {
            Map.Entry e = (Map.Entry) localIterator.next();
            int val = ((Integer) e.getValue()).intValue();
            if (val > ret)
                ret = val;
        }
        return ret;
    }

    /**
     * Returns -1 only when device admin is enabled and lockNow() reports success; a disabled admin
     * is logged and gives -3.
     */
    private int checkDeviceAdmin()
    {
        int result = -3;
        if (MyDeviceAdminReceiver.isAdminEnabled(this)) {
            if (MyDeviceAdminReceiver.lockNow(this))
                result = -1;
        } else
            TaskerLog.logWarn("E", "device admin disabled");
        return result;
    }

    /**
     * Drops the cached bitmap and resets busy under lock. The bitmap is recycled only when not
     * busy, and System.gc() runs outside the lock and only when a bitmap was actually dropped.
     */
    private static void releaseBitmap()
    {
        boolean gc = false;
        synchronized (lock) {
            if (cachedBitmap != null) {
                if (!busy) {
                    cachedBitmap.recycle();
                }
                cachedBitmap = null;
                busy = false;
                gc = true;
            }
        }
        if (gc)
            System.gc();
    }

    private void sendMediaButton()
    {
        Intent localIntent = new Intent("android.intent.action.MEDIA_BUTTON");
        // KeyEvent action 1 is ACTION_UP, so a single headset-hook key release is broadcast.
        localIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(1, KeyEvent.KEYCODE_HEADSETHOOK));
        // As an ordered broadcast limited to receivers holding CALL_PRIVILEGED, receivers get the
        // event one at a time in priority order.
        sendOrderedBroadcast(localIntent, "android.permission.CALL_PRIVILEGED");
    }

    private BluetoothAdapter getBluetoothAdapter()
    {
        return BluetoothHelper.useDefaultAdapter() ? BluetoothHelper.getDefaultAdapter() : BluetoothHelper.getAdapter(this);
    }

    /**
     * When the current action is code 48 or 49 and began under 3000 ms ago, sleeps 200 ms so the
     * earlier scene can clean up. An action started 1000 ms earlier causes the wait; one started
     * 3500 ms earlier does not.
     */
    private void waitForPreviousScene()
    {
        if ((this.currentActionCode == 48) || (this.currentActionCode == 49)) {
            if (System.currentTimeMillis() - this.actionStartTime < 3000L) {
                TaskerLog.logInfo("E", "pre-show-scene wait for cleanup of old");
                waitFor(200L);
            }
        }
    }

    /**
     * Returns -3 when vol is the unresolved marker or the audio service is missing. It returns -1
     * both after setting the volume and when the stream was already at vol.
     */
    private int setVolume(int vol, int streamType, TaskAction action)
    {
        int ret;
        AudioManager aMgr = (AudioManager) ServiceLocator.getService(this, "audio", "E", "doSetVol");
        if (vol == 2147483647)
            ret = -3;
        else {
            if (aMgr == null) {
                reportError(719, new Object[0]);
                ret = -3;
            } else {
                if (aMgr.getStreamVolume(streamType) != vol) { // try not to set if already there
                    boolean playSound = action.getBoolArg(1).isOn();
                    boolean showUI = action.getBoolArg(2).isOn();
                    // The flag bits come from boolean args 1 and 2; they only matter when the
                    // level actually changes, since an unchanged stream skips setStreamVolume.
                    int flags = 0;
                    if (playSound)
                        flags |= 0x1;
                    if (showUI)
                        flags |= 0x4;
                    FileUtil.prepareStream(this, streamType);
                    aMgr.setStreamVolume(streamType, vol, flags);
                }
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Returns -1 only when neither value is the Integer.MAX_VALUE marker and every ActionValidator
     * check passes. The && chain stops at the first failure, so checkAll runs only after the name
     * and both single values have passed.
     */
    private static int validateParams(int code, String name, int p1, int p2)
    {
        int ret = -3;
        if ((p1 != Integer.MAX_VALUE) && (p2 != Integer.MAX_VALUE) &&
                (ActionValidator.checkName(code, name)) && (ActionValidator.checkValue(code, p1)) && (ActionValidator.checkValue(code, p2)) &&
                (ActionValidator.checkAll(code, name, p1, p2)))
            ret = -1;
        return ret;
    }

    /**
     * Code 732 sets the radio and 433 sets mobile data, each working out the target state from the
     * current state and boolean arg 0. Code 733 ends a call, 734 silences a ringing call and 731
     * silences and then answers it. Any exception in the main block gives -3.
     */
    private int doHandlePhone(int code, String taskName, TaskAction action)
    {
        boolean keepGoing = true;
        int result = -1;
        ITelephony telephonyService = TelephonyHelper.getTelephonyService(this);
        if (telephonyService == null) {
            TaskerLog.logWarn("E", taskName + ": no telephony service");
        } else {
            boolean on = false;

            // If the current radio state cannot be read, keepGoing stops the method before any
            // telephony call is made.
            if (code == 732)
                try {
                    boolean curVal = telephonyService.isRadioOn();
                    int onVal = action.getBoolArg(0).getState();
                    on = validateRadio(curVal, onVal);
                } catch (Exception e) {
                    TaskerLog.logInfo("E", taskName + ": couldn't get current value");
                    on = false;
                    keepGoing = false;
                    result = -3;
                }
            else if (code == 433) {
                boolean curVal = FileUtil.isDataEnabled(this, 0);
                int onVal = action.getBoolArg(0).getState();
                on = validateRadio(curVal, onVal);
                TaskerLog.logInfo("E", "cur data status: " + on);
            }

            if (keepGoing) {
                try {
                    int state = ((TelephonyManager) ServiceLocator.getService(this, "phone", "E", "dhp")).getCallState();

                    switch (code) {
                        case 733:
                            if (state != TelephonyManager.CALL_STATE_IDLE)
                                telephonyService.endCall();
                            else
                                TaskerLog.logInfo("E", taskName + ": not in call");
                            break;
                        case 734:
                        case 731:
                            // Silencing and answering only happen while ringing; in any other
                            // state the call is left alone and the result stays -1.
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                telephonyService.silenceRinger();
                                if (code == 731)
                                    telephonyService.answerRingingCall();
                            } else {
                                TaskerLog.logInfo("E", taskName + ": not in call");
                            }
                            break;
                        case 732:
                            try {
                                boolean worked = telephonyService.setRadio(on);
                                if (!worked) {
                                    result = -3;
                                    TaskerLog.logWarn("E", taskName + ": failed");
                                }
                            } catch (SecurityException e) {
                                TaskerLog.logInfo("E", "doHandlePhone: security exception from telephony service");
                                result = -3;
                            } catch (Exception e) {
                                TaskerLog.logWarn("E", taskName + "exception setting radio to " + on + ": " + e.getMessage());
                                result = -3;
                            }
                            break;
                        case 433:
                            boolean worked = on ? telephonyService.enableDataConnectivity() : telephonyService.disableDataConnectivity();
                            if (!worked) {
                                TaskerLog.logWarn("E", taskName + ": " + on + ": failed");
                                result = -3;
                            }
                    }

                    // When setRadio failed or threw, a second attempt goes through
                    // ConnectivityManager on platforms that allow it, and its success turns the
                    // result back to -1.
                    if ((result == -3) && (code == 732) && (CompatHelper.canSetMobileRadio())) {
                        ConnectivityManager cm = (ConnectivityManager) ServiceLocator.getService(this, "connectivity", "E", "dhp");
                        boolean worked = CompatHelper.setMobileRadio(cm, 0, on);

                        if (worked)
                            result = -1;
                        else
                            TaskerLog.logWarn("E", taskName + ": setRadio failed");
                    }
                } catch (Exception e) {
                    TaskerLog.logError("E", taskName + ": " + e.toString());
                    result = -3;
                }
            }
        }
        return result;
    }

    /**
     * Sends a broadcast to the component named in arg 0 carrying position (code 794) or size (code
     * 795) extras taken from int args 2 and 3. Arg 1 selects the orientations: 0 sets both, 1
     * portrait only, 2 landscape only, and 3 or more adds no extras.
     */
    private int sendDisplayBroadcast(int code, TaskAction action, Bundle sceneBundle)
    {
        int result = -1;

        int opMode = action.getIntArg(1).getValue();
        // Trace: opMode 1 gives portVal true and landVal false; opMode 2 gives false and true;
        // opMode 0 gives both true.
        boolean portVal = opMode < 2;
        boolean landVal = (opMode == 0) || (opMode == 2);
        // extras and values are parallel lists; index i of one matches index i of the other.
        List extras = new ArrayList();
        List values = new ArrayList();
        if (code == 794) {
            if (portVal) {
                extras.add("xPort");
                values.add(Integer.valueOf(evaluateIntArg(action, 2, sceneBundle)));
                extras.add("yPort");
                values.add(Integer.valueOf(evaluateIntArg(action, 3, sceneBundle)));
            }
            if (landVal) {
                extras.add("xLand");
                values.add(Integer.valueOf(evaluateIntArg(action, 2, sceneBundle)));
                extras.add("yLand");
                values.add(Integer.valueOf(evaluateIntArg(action, 3, sceneBundle)));
            }
        } else if (code == 795) {
            if (portVal) {
                extras.add("widthPort");
                values.add(Integer.valueOf(evaluateIntArg(action, 2, sceneBundle)));
                extras.add("heightPort");
                values.add(Integer.valueOf(evaluateIntArg(action, 3, sceneBundle)));
            }
            if (landVal) {
                extras.add("widthLand");
                values.add(Integer.valueOf(evaluateIntArg(action, 2, sceneBundle)));
                extras.add("heightLand");
                values.add(Integer.valueOf(evaluateIntArg(action, 3, sceneBundle)));
            }
        } else
            TaskerLog.logError("E", "unknown action code " + code);
        // The first " / " in the stored component text is turned into "/" before the intent is
        // built.
        Intent barcodeIntent = makeComponentIntent(action.getStrArg(0).getText().replaceFirst(" / ", "/"));
        for (int i = 0; i < extras.size(); i++) {
            int value = ((Integer) values.get(i)).intValue();

            // One unresolved value aborts the whole action: the loop stops, the result becomes -3
            // and no broadcast is sent.
            if (value == Integer.MAX_VALUE) {
                result = -3;
                break;
            }
            barcodeIntent.putExtra((String) extras.get(i), value);
        }
        if (result == -1)
            sendBroadcast(barcodeIntent);
        return result;
    }

    /**
     * Synchronized on the class, like incDecVariable, so concurrent variable updates are applied
     * one at a time. Boolean arg 2 evaluates arg 1 as an arithmetic expression after expanding
     * variables; otherwise arg 1 is used as text. A null name or failed evaluation returns -3 and
     * writes nothing.
     */
    public static synchronized int setVariableFromExpr(Context ctx, String taskName, TaskAction action, boolean toGlobal, Bundle sceneBundle)
    {
        int result = -1;
        String name = evaluateActionText(ctx, action, 0, sceneBundle);
        String value = null;

        if (name != null) {
            boolean isNumeric = action.getBoolArg(2).isOn();
            if (isNumeric) {
                String expression = VariableStore.expandVariables(ctx, action.getStrArg(1).getText(), true, sceneBundle);
                Double val = StringMatcher.evaluateExpression(expression, true);
                if (val != null)
                    value = FileUtil.formatNumber(val.doubleValue());
            } else
                value = getActionString(ctx, 1, action, sceneBundle);
        }

        if (value != null) {
            // Appending (boolean arg 3) only applies when the variable is already set: a current
            // "ab" with new value "c" becomes "abc", while an unset variable just gets "c".
            if ((action.getBoolArg(3).isOn()) && (VariableStore.isSet(ctx, name, sceneBundle))) {
                String curVal = VariableStore.getValue(ctx, name, sceneBundle);
                value = curVal + value;
            }
            VariableStore.setValue(ctx, name, value, toGlobal, sceneBundle, taskName);
        } else {
            result = -3;
        }

        return result;
    }

    /**
     * Literal arguments are returned as stored, with no range checks. Variable arguments are
     * evaluated, and when checkMin or checkMax is set, a value outside the ActionSpecs limits
     * becomes Integer.MAX_VALUE; with min 0, a variable evaluating to -5 and checkMin on yields
     * Integer.MAX_VALUE.
     */
    private static int readIntParam(Context ctx, TaskAction action, int index, boolean checkMin, boolean checkMax, Bundle sceneBundle)
    {
        int result = Integer.MAX_VALUE;

        IntArg var = action.getIntArg(index);
        if (var.isVariable()) {
            result = var.evaluate(ctx, sceneBundle);
            if (result == Integer.MAX_VALUE) {
                TaskerLog.logWarn("E", "var " + var.getVarName() + ": non-numeric or extreme value");
            } else {
                if (checkMin) {
                    int min = ActionSpecs.getMinValue(action.getCode(), index);
                    if (result < min) {
                        TaskerLog.logWarn("E", "action " + action.getName() + ": param " + index + "var: " + var.getVarName() + ": value " + result + " too small, min is " + min);
                        result = Integer.MAX_VALUE;
                    }
                }
                if (checkMax) {
                    int max = ActionSpecs.getMaxValue(action.getCode(), index);
                    if (result > max) {
                        TaskerLog.logWarn("E", "action " + action.getName() + ": param " + index + "var: " + var.getVarName() + ": value " + result + " too large, max is " + max);
                        result = Integer.MAX_VALUE;
                    }
                }
            }
        } else
            result = var.getValue();

        return result;
    }

    /**
     * Code 890 subtracts arg 1 from the variable and any other code adds it, wrapping by arg 2
     * when that is non-zero. An unset or empty variable counts as 0; a non-numeric current value
     * or unresolvable step returns -3.
     */
    public static synchronized int incDecVariable(Context ctx, TaskAction action, boolean toGlobal, Bundle sb)
    {
        int code = action.getCode();
        int result = -1;

        String name = evaluateActionText(ctx, action, 0, sb);

        if (name == null)
            result = -3;
        else {
            Long curVal = Long.valueOf(0L);
            String curString;
            if (VariableStore.isSet(ctx, name, sb)) {
                curString = VariableStore.getValue(ctx, name, sb);
                if (curString.length() > 0) {
                    // A value holding the locale's decimal separator is rounded first, so with "."
                    // as separator "2.6" becomes "3" before parsing.
                    if (curString.indexOf(LanguageUtil.getDecimalSeparator()) != -1) {
                        Double tmp = FileUtil.parseDouble(curString);
                        if (tmp != null) {
                            curString = String.valueOf(Math.round(tmp.doubleValue()));
                        }
                    }
                    curVal = FileUtil.parseLong(curString);
                }
            }

            if (curVal == null)
                result = -3;
            else {
                int incr = readIntParam(ctx, action, 1, false, false, sb);
                if (incr == 2147483647)
                    result = -3;
                else {
                    long limit = readIntParam(ctx, action, 2, false, false, sb);
                    long newVal;
                    if (code == 890) {
                        newVal = curVal.longValue() - incr;
                        if ((limit > 0L) && (newVal < 0L)) // avoid div by zero further down
                            newVal = limit - (0L - newVal) % limit;
                    } else {
                        // A limit of 0 means no wrap: Long.MAX_VALUE as divisor leaves small sums
                        // unchanged, while current 8, step 5, limit 10 gives 13 % 10 = 3.
                        long ll = limit == 0L ? Long.MAX_VALUE : limit;
                        newVal = (curVal.longValue() + incr) % ll; // hmm, % means rem and not mod on negs..
                    }
                    String newValue = Long.toString(newVal);
                    VariableStore.setValue(ctx, name, newValue, toGlobal, sb, "incdec");
                }
            }
        }
        return result;
    }

    /**
     * Fails with -3 when no activity handles the recognizer intent. Otherwise it launches
     * VoiceProxy with the prompt, result count and model (0 for free_form, anything else for
     * web_search). Only after a successful start is a "Voice Group" wait registered under
     * actionCode, so a failed launch leaves no wait behind.
     */
    private int startVoiceRecognition(String prompt, int model, int maxResults, int actionCode)
    {
        int result;

        boolean available = !FileUtil.isEmptyCollection((Collection) getPackageManager().queryIntentActivities(VoiceProxy.getRecognizeIntent(), 0));
        if (!available) {
            TaskerLog.logWarn("E", "no recognizer activity");
            result = -3;
        } else {
            Intent recint = new Intent();
            recint.setComponent(new ComponentName(getPackageName(), VoiceProxy.class.getName()));
            recint.putExtra("android.speech.extra.PROMPT", prompt);
            recint.putExtra("android.speech.extra.MAX_RESULTS", maxResults);
            recint.putExtra("android.speech.extra.LANGUAGE_MODEL", model == 0 ? "free_form" : "web_search");

            if (startIntentWithFlags(recint, true)) {
                result = -1;
                addWaitType("Voice Group", actionCode);
            } else {
                TaskerLog.logError("E", "couldn't start voice proxy");
                result = -3;
            }
        }

        return result;
    }

    /**
     * Hour must be 0..23 and minute 0..59 before the alarm intent is built; hour 24 or minute 60
     * returns -3 with only a warning logged. -1 means the intent was started.
     */
    private int setTimeOfDay(String taskName, int hour, int minute, String title, boolean twentyFourHour)
    {
        int result = -3;

        if ((hour < 0) || (hour > 23)) {
            TaskerLog.logWarn("E", taskName + ": bad hour: " + hour);
        } else if ((minute < 0) || (minute > 59)) {
            TaskerLog.logWarn("E", taskName + ": bad minute: " + minute);
        } else {
            Intent alarm = ActionSpecs.makeAlarmIntent(hour, minute, title, twentyFourHour);
            if (startIntentWithFlags(alarm, true)) {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Converts uriType through ActionSpecs and, when the title is empty, uses that type's default
     * title. The URI, stream, volType (under "exeid") and fullName are then posted to uriHandler,
     * so -1 means the request was queued rather than played. uriHandler must already exist.
     */
    private int sendUriMessage(String name, int uriType, String title, int streamType, int volType, String fullName)
    {
        int result = -1;

        uriType = ActionSpecs.toUriType(uriType);
        if (title.length() == 0) {
            title = UriHelper.getDefaultTitle(this, uriType);
        }
        Uri uri = UriHelper.getUri(this, uriType, title);

        if (uri == null) {
            result = -3;
            TaskerLog.logWarn("E", name + "couldn't get Uri, type " + uriType + " title " + title);
        } else {
            TaskerLog.logInfo("E", name + "uri: " + (uri == null ? null : uri.toString()));
            Message msg = this.uriHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("uri", uri.toString());
            data.putInt("stream", streamType);
            data.putInt("exeid", volType);
            data.putString("tname", fullName);
            msg.setData(data);
            this.uriHandler.sendMessage(msg);
        }
        return result;
    }

    /**
     * value is an ordinal into SceneProperty.values(), so it must be in range or the lookup
     * throws. A computed value is stored as a global variable and gives -1; otherwise the variable
     * is cleared and -3 is returned.
     */
    private int testSceneProperty(String taskName, int value, String varName, Bundle sceneBundle)
    {
        int result = -3;
        String valueString = null;
        Scene scene = BundleUtil.getScene(taskName);
        SceneProperty property = SceneProperty.values()[value];
        switch (property) {
            case Width:
                if (scene != null) {
                    valueString = String.valueOf(scene.getWidth());
                }
                break;
            case Height:
                if (scene != null) {
                    valueString = String.valueOf(scene.getHeight());
                }
                break;
            case HorizontalOffset:
                if (scene != null) {
                    // Offsets are the grid size minus 100, so a grid width of 250 reports "150".
                    valueString = String.valueOf(scene.getGridWidth() - 100);
                }
                break;
            case VerticalOffset:
                if (scene != null) {
                    valueString = String.valueOf(scene.getGridHeight() - 100);
                }
                break;
            // A displayed scene is "visible" when fullscreen and "background" otherwise, and a
            // scene that exists but is not displayed is "hidden". With no live scene, "uncreated"
            // applies only when the active data still lists it; otherwise no value is set.
            case Status:
                if (scene != null) {
                    if (scene.isDisplayed()) {
                        if (scene.isFullscreen())
                            valueString = "visible";
                        else
                            valueString = "background";
                    } else {
                        valueString = "hidden";
                    }
                } else if (DataStore.loadActive(this).hasScene(taskName)) {
                    valueString = "uncreated";
                }
                break;
        }

        if (valueString != null) {
            result = -1;
            VariableStore.setValue(this, varName, valueString, true, sceneBundle, "testScene");
        } else {
            VariableStore.clearValue(this, varName, false, false, true, sceneBundle);
        }

        return result;
    }

    /**
     * Polls every 500 ms for up to about 12 seconds, stopping early on state 1 or 3 or when
     * timeToLeave is set. Returns the last state read, or -1 if it left before the first read.
     */
    private int waitForWimaxState()
    {
        long startTime = System.currentTimeMillis();
        int wimaxState = -1;
        TaskerLog.logInfo("E", "wait for stable wimax state...");
        do {
            if (this.timeToLeave) {
                break;
            }
            wimaxState = WimaxHelper.getWimaxState(this);
            if ((wimaxState == 1) || (wimaxState == 3)) {
                break;
            }
            TaskerLog.logInfo("E", "wimax state: " + wimaxState);
            waitFor(500L);
        } while (System.currentTimeMillis() - startTime < 12000L);
        TaskerLog.logInfo("E", "done wimax wait, state: " + wimaxState);

        return wimaxState;
    }
}
