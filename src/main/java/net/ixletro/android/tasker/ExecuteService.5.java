/*
 * Runs individual task actions on behalf of a service and reports each outcome as a small negative
 * status code that the caller acts on. The actions are showing scenes, waiting, dispatching
 * scripts, ending waits, cancelling and posting notifications, opening a file picker, sending HTTP
 * requests, firing plugin broadcasts and deleting stored entries. The methods share state. The
 * `tasks` list is guarded by synchronizing on itself. `waitingKeys` and `expiryMap` hold wait
 * flags that can shorten a wait. Two preference stores map notification titles and app-icon
 * notifications to IDs. Any action that finishes asynchronously must register its wait, through
 * addWaitType or dismissTask, before the work that ends that wait is started.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    static File sharedFile;
    private static List sharedList;
    private static int sharedCount;
    private static boolean serviceFlag;
    private static boolean stateFlag;
    private static Object lock = new Object ();
    /**
     * Written and read across threads, hence volatile; `bitmapBusy` is the matching volatile busy
     * marker.
     */
    private static volatile Bitmap bitmap = null;
    private static volatile boolean bitmapBusy = false;
    private static Pattern pattern = null;
    private static Map sharedMap = new HashMap<> ();
    private static volatile Set activeIds = new HashSet<> ();
    /**
     * Next notification ID to hand out; -1 means not yet initialised, and showNotification seeds
     * it lazily from the largest stored ID value.
     */
    private static int lastSelectedIndex = -1;
    private static final int[] codeSequence = {87, 85, 88, 85, 86, 85};

    /**
     * Receives script messages with `what` 0 from runScriptMessage, which dereferences it
     * unchecked, so it must be assigned before any script action runs.
     */
    private Handler handler2;
    volatile int currentState;
    private int sequence = 1;
    private long timestamp = -1L;
    private File outputFile = null;
    private boolean instanceFlag = false;
    /**
     * Queue of tasks; every read of it in this code synchronizes on the list itself.
     */
    List tasks = new ArrayList<> ();
    /**
     * waitFor compares this against the task it was called for, to detect that another task
     * started meanwhile.
     */
    int lastStartId = 0;
    Boolean flagged = false;
    List secondaryList = new ArrayList<> ();
    /**
     * Values are absolute expiry times in milliseconds; waitFor reads them only while
     * `waitingKeys` is non-empty.
     */
    private Map expiryMap = new HashMap<> ();
    volatile Set waitingKeys = new HashSet<> ();
    /**
     * Used as the monitor around building and sending script messages, so one script dispatch
     * completes before the next starts.
     */
    HashMap jsiInstances = new HashMap<> ();

/////////////////// actions

    private int runScene (TaskAction act, int promptActionIndex,
                          int layoutAiIndex, int dimBehindAiIndex,
                          int displayIndex, Bundle taskExtras)  {

        // Integer.MAX_VALUE marks an argument that failed to evaluate, and the method then returns
        // -3 without touching any scene. Otherwise it waits for any earlier scene before it
        // resolves a new one.
        int iAct = evaluateIntArg (act, promptActionIndex, taskExtras);
        if (iAct != Integer.MAX_VALUE) {

            waitForPreviousScene ();

            String nam = evalArg (act, layoutAiIndex, taskExtras);
            // A blank layout argument falls back to the default scene name for this action code
            // and argument slot.
            if (nam.length () == 0)
                nam = ActionSpecs.getDefaultSceneName (act.getCode (), layoutAiIndex);

            DataStore d = DataStoreProvider.activeData (this);
            int actionCode = act.getCode ();
            Scene s;

            // A stored scene is first checked by createActionView; a non-null error is logged and
            // the scene discarded, which then yields the "unknown scene" error and -3.
            if (d.hasScene (nam)) {
                s = d.getScene (nam);
                SceneError inval = ActionSpecs.createActionView (
                                            getResources (), actionCode, layoutAiIndex, s);
                if (inval != null) {
                    TaskerLog.logError ("E", ResourceUtil.getString (this,
                                            inval.messageId, (Object[]) inval.args));
                    s = null;
                }
            } else s = ActionSpecs.createViewForName (this, nam);

            if (s == null) {
                TaskerLog.logError ("E", "unknown scene: " + nam);
                return -3;
            }

            String actName = ActionSpecs.getDefaultSceneName (actionCode, layoutAiIndex);

            ActionSpecs.fillView (this, DataStoreProvider.activeData (this),
                                  s, act, layoutAiIndex, taskExtras);

            // The scene is renamed to the action's default name, even when a custom layout name
            // was looked up above, so later lookups use that name.
            s.setSceneName (actName);

            // If the scene cannot be shown, control falls through to -3. When it can be shown,
            // display index, extras and start time are set before the dialog opens.
            if (DeviceActions.canShowScene (this, s)) {
                s.setDisplayIndex (displayIndex);
                s.setExtras (taskExtras);
                s.markStartTime ();
                DeviceActions.showDialog (this,
                    268435460,
                    s.getGridSize (), ScreenMode.DialogDimBehind,
                    100, 100, Scene.DEFAULT_TYPE,
                    dimBehindAiIndex == -1 ?
                        true : isSlotActive (act, dimBehindAiIndex));

                String menuText = ActionSpecs.getDisplayText (this, act, taskExtras, -1);
                // When iAct is 600 the display text is dismissed instead of being registered as a
                // wait with iAct; either way the method returns -1, because the scene ends the
                // action later.
                if (iAct == 600)
                    dismissTask (menuText);
                else
                    addWaitType (menuText, iAct);

                return -1;
            }
        }
        return -3;
    }

    // returns -1 when done, -2 to run the action again, -3 on error
    private int waitFor (TaskAction act, int displayAiIndex, int taskId, Bundle taskExtras) {

        int rv;
        // The starting value decides the result after a normal wait: -1 when the display index is
        // 30, otherwise -2.
        if (displayAiIndex == 30)
            rv = -1;
        else
            rv = -2;

        long delay = getDelay (act, taskExtras);
        long startTime = System.currentTimeMillis ();

        TaskerLog.logInfo ("E", "need wait for " + delay + "ms");

        // Long.MIN_VALUE from getDelay signals an unusable delay argument.
        if (delay == Long.MIN_VALUE)
            rv = -3;
        else {

            // A pending wait flag that expires sooner cuts the wait short. With a delay of 5000 ms
            // and a flag expiring 2000 ms from now, the wait becomes 2000 ms. Flags already
            // expired are ignored.
            if (!waitingKeys.isEmpty ()) {
                for (Long t : (Collection<Long>) expiryMap.values ()) {
                    long expiry = t;
                    if (startTime < expiry) { // still valid
                        long keyDelay = expiry - startTime;

                        if (keyDelay < delay) {
                            TaskerLog.logInfo ("E", "doWaitAction: have nearer " +
                                    "wait flag expiry, use that (" + keyDelay + "ms)");
                            delay = keyDelay;
                        }
                    }
                }
            }

            // Delays of 10 ms or less skip all waiting, and the method returns the starting result
            // straight away.
            if (delay > 10L) { // worth it

                // The alarm is set 10 ms past the wait as a backup wake-up, and it is cleared with
                // 0 once the wait ends.
                setWaitAlarm (10L + delay); // just in case
                boolean hasActive;
                synchronized (tasks) {
                    hasActive = hasActiveTask ();
                }
                if (!hasActive && LockManager.isHeld ("E")) {
                    TaskerLog.logInfo ("E", "wait: release wakelock E");
                    LockManager.release (this, "E");
                }

                boolean restart = false;
                synchronized (tasks) {
                    // If a newer task was started after this one was picked, the wait is skipped
                    // and -2 makes the caller choose again.
                    if (taskId != lastStartId) {
                        TaskerLog.logInfo ("E", "doWaitAction: new task since queue choice, go back and choose again");
                        restart = true;
                    }
                }

                int [] sceneIds = null;
                if (!restart) {
                    TaskerLog.logInfo ("E", "do wait");

                    // Scene IDs are captured before waiting so that dispatchEventToTasks can be
                    // given the set that existed at the start, together with the real elapsed
                    // time.
                    sceneIds = getSceneIds ();
                    restart = doWait (delay);
                    TaskerLog.logInfo ("E", "finished wait, ok: " + restart);
                }

                LockManager.acquire (this, "E", !hasActive, false);

                if (restart) {
                    TaskerLog.logInfo ("E", "set do again");
                    rv = -2;
                }

                dispatchEventToTasks (System.currentTimeMillis () - startTime, sceneIds);

                setWaitAlarm (0L);
            }
        }
        // The action's elapsed time is reset only on completion; with -2 it keeps counting across
        // repeated runs.
        if (rv == -1) act.resetElapsed ();

        return rv;
    }

    private int runScriptMessage (TaskAction action, int hashIndex, String dataFilesDir, int taskId, Bundle taskExtras) {
        if (action.getCode () == 129) {}

        // The script text, variable spec (arg 1), expand flag (arg 2) and integer arg 3 are all
        // resolved up front. A null script or a failed arg 3 both end in -3.
        String script = JsInterpreter.getScriptFromAction (this, action, taskExtras);

        String varsSpec = evalArg (action, 1, taskExtras);

        boolean expandVars = action.getBoolArg (2).isTrue ();

        int resultCode = runTask (action, 3, true, false, taskExtras);

        if (resultCode != Integer.MAX_VALUE && script != null) {

            // A script without dialogs is run by this service's own handler. A script with dialogs
            // goes through startProxy, and -3 results only when that proxy fails to start.
            if (!JsInterpreter.scriptHasDialogs (script)) {

                // scripts without dialogs run via our own handler
                synchronized (jsiInstances) {
                    Message msg = handler2.obtainMessage ();
                    msg.what = 0;
                    Bundle data = new Bundle ();
                    data.putString ("s", script);
                    data.putBundle ("b", taskExtras);
                    data.putInt ("p", hashIndex);
                    data.putString ("src", dataFilesDir);
                    data.putBoolean ("ae", expandVars);
                    data.putString ("l", varsSpec);
                    data.putInt ("id", taskId);
                    msg.setData (data);

                    // The wait is registered under the task's script key before the message is
                    // sent, so the handler can never finish the script before a wait for it
                    // exists.
                    addWaitType (ActionSpecs.jsWaitKey (taskId), resultCode);

                    handler2.sendMessage (msg);

                    return -1;
                }
            }

            if (startProxy (1, hashIndex, resultCode, action, taskExtras)) return -1;
        }
        return -3;
    }

    private int runTask (TaskAction act, int argIndex, boolean flagOne, boolean flagTwo, Bundle taskExtras) {
        // Thin wrapper so callers pass only the argument index and flags; resolveIntArg gets this
        // service as context.
        return resolveIntArg (this, act, argIndex, flagOne, flagTwo, taskExtras);
    }

    private int endWait (TaskAction act, Bundle taskExtras, int hashIndex) {

        boolean all = act.getBoolArg (0).isTrue ();
        String key = evalArg (act, 1, taskExtras);

        int rv;

        // With no key, the result is -3 when `all` is set and -4 otherwise. Players registered
        // under this action's hash index are also stopped.
        if (TextUtils.isEmpty (key)) {
            rv = all ? -3 : -4;
            stopPlayersByKey (String.valueOf (hashIndex), true);
        } else {
            synchronized (tasks) {
                for (Task t : (List<Task>) tasks) {
                    // Every waiting, not-yet-ended task with this exact key is ended. Its players
                    // are stopped, and a shell run by the task is stopped when its current action
                    // has code 123.
                    if (t.isWaiting () && t.getWaitKey ().equals (key) && !t.isEnded ()) {
                        TaskerLog.logInfo ("E", "end wait stuff " + t.getNameOrId () + "/" + t.getTaskId ());

                        if (t.isWaiting ())
                            stopPlayersByKey (t.getWaitKey (), false);
                        if (t.getCurrentAction ().getCode () == 123)
                            Shell.stop (t.getTaskId ());
                        // `all` is passed through to setEnded; the result is -1 whether or not any
                        // task matched.
                        t.setEnded (all);
                    }
                }
                rv = -1;
            }
        }

        return rv;
    }

    private int cancelNotification (TaskAction act, String key) {
        int rc;

        NotificationManager nm = (NotificationManager) SystemServices.getSystemService (
            this, "notification", "E", "execn");
        if (nm == null) {
            reportError (1699, new Object[0]);
            rc = -3;
        } else if (key.length () == 0) {
            getVarPrefs ().edit ().clear ().commit ();

            for (Map.Entry entry : getGroupPrefs ().getAll ().entrySet ()) {
                // Group preference keys are notification IDs written as decimal strings by
                // showNotification, and the values are package names, so parseInt expects that
                // form.
                NotificationHelper.cancel (this, (String) entry.getValue (), Integer.parseInt ((String) entry.getKey ()));
            }
            getGroupPrefs ().edit ().clear ().commit ();

            nm.cancelAll ();
            rc = -1;
        } else {
            int id = getPrefInt (key);
            // getPrefInt gives -1 when the key has no stored ID. A missing key still returns -1,
            // and only warns when boolean arg 1 is set.
            if (id != -1) {
                getVarPrefs ().edit ().remove (key).commit ();
                cancelNotificationId (nm, id);
                rc = -1;
            } else {
                if (act.getBoolArg (1).isTrue ()) {
                    reportWarning (987, new Object[] { key });
                }
                rc = -1;
            }
        }
        return rc;
    }

    private int openFilerPicker (TaskAction act, String path, String fileFilter) {

        int result = -1;
        // An explicit MAIN intent aimed at a fixed external file-picker component, configured with
        // a start directory, filter and hidden-file flag.
        Intent i = new Intent ("android.intent.action.MAIN");
        i.setClassName ("net.ixletro.android.filer", "net.ixletro.android.filer.Filer");
        if (path.length () > 0) {
            // A non-empty path is resolved relative to the external storage directory; if none is
            // available, the result is -3 and nothing is launched.
            File extDir = FileUtil.getExternalDir ();
            if (extDir == null) {
                result = -3;
            }
            else i.putExtra ("start_dir", new File (extDir, path).toString ());
        }
        if (result != -3) {
            if (fileFilter.length () > 0) i.putExtra ("file_match", fileFilter);

            i.putExtra ("show_hidden", act.getBoolArg (2).isTrue ());

            // Once the launch is attempted the result is -4, even if startIntent fails; that
            // failure is reported as error 1197.
            result = -4;

            if (!startIntent (i, false)) reportError (1197, new Object[0]);
        }
        return result;
    }

    private int showNotification (TaskAction act, String title, String message,
                                  Bundle taskExtras) {

        int code = act.getCode ();

        // The value from arg 3 is shown as the notification's number; Integer.MAX_VALUE means it
        // failed and yields -3.
        int resultCode = runTask (act, 3, true, false, taskExtras);

        int rc;

        NotificationManager nm = (NotificationManager) SystemServices.getSystemService (
             this, "notification", "E", "setupn");
        if (nm == null) {
            reportError (1699, new Object[0]);
            rc = -3;
        } else if (resultCode == Integer.MAX_VALUE) {
            rc = -3;
        } else {

            Notification.Builder builder = new Notification.Builder (this);

            // Only code 523 can be ongoing, and only when boolean arg 4 is set; all others
            // auto-cancel on tap.
            boolean permanent = code == 523 && act.getBoolArg (4).isTrue ();

            IconRef iconRef = act.getIconArg (2);

            boolean packageIcon;
            int notUserIconId;

            if (!iconRef.isEmpty ()) {
                if (iconRef.isUri ()) {
                    iconRef = iconRef.expand (this, taskExtras);
                    Uri u = iconRef.getUri (this);

                    TaskerLog.logInfo ("E", "notify: manual uri: " + u);

                    // resource uris become package or local resource icons
                    if (FileUtil.isUriScheme (u, "android.resource")) {

                        String pkg = u.getAuthority ();
                        String name = u.getLastPathSegment ();

                        TaskerLog.logInfo ("E", "pkg: " + pkg + " name: " + name);

                        if (!TextUtils.isEmpty (name)) {
                            if (pkg != null && !pkg.equals (getPackageName ())) {
                                TaskerLog.logInfo ("E", "convert to ipack");
                                iconRef = new IconRef ();
                                iconRef.setPackageResource (pkg, name);
                            } else {
                                TaskerLog.logInfo ("E", "convert local resource");
                                iconRef = new IconRef (name);
                            }
                        }
                    }
                }

                if (iconRef.isResource ()) {

                    String name = iconRef.getName ();

                    String nName = ThemeUtil.getNotificationIconName (this, name);

                    TaskerLog.logInfo ("E", "name: " + name + " noteName " + nName);

                    // If the theme has no separate notification variant, the name comes back
                    // unchanged. The ID is then resolved in this package or, for the kid app, in
                    // the kid package. Otherwise the themed name is looked up as a drawable there.
                    if (name.equals (nName)) {
                        if (Kid.isKidApp (this)) {
                            notUserIconId = iconRef.getResourceIdIn (this, AppInfo.getKidPackage ());
                            TaskerLog.logInfo ("E", " klw id " + notUserIconId);
                        } else
                            notUserIconId = iconRef.getResourceId (this);
                    } else
                        notUserIconId =
                            getResources ().getIdentifier (nName, "drawable",
                                    Kid.isKidApp (this) ?
                                    AppInfo.getKidPackage () : getPackageName ());
                    packageIcon = false;

                } else if (iconRef.isPackageIcon ()) {
                    notUserIconId = NotificationHelper.getAppIconId (getPackageManager (),
                                                iconRef.getPackage (), iconRef.getName ());
                    // A package icon counts only when getAppIconId finds it; -1 falls back like an
                    // empty icon.
                    packageIcon = notUserIconId != -1;
                } else {
                    TaskerLog.logWarn ("E", "setupNot: bad icon type for notification");
                    packageIcon = false;
                    notUserIconId = -1;
                }
            } else {
                packageIcon = false;
                notUserIconId = -1;
            }

            // The fallback order is the kid app's notification icon or the theme's home icon, and
            // then the warning drawable if that too gives -1.
            if (notUserIconId == -1) {
                if (Kid.isKidApp (this)) {
                    notUserIconId = AppInfo.getNotificationIconId (this);
                } else {
                    notUserIconId = ThemeUtil.getAttrResourceId (this, R.attr.iconTaskerHome);
                }
            }
            if (notUserIconId == -1) {
                TaskerLog.logInfo ("E", "still no icon, use warning");
                notUserIconId = R.drawable.cust_warning;
            }
            TaskerLog.logInfo ("E", "iconID: " + notUserIconId);

            builder.setSmallIcon (notUserIconId);
            builder.setWhen (System.currentTimeMillis ());
            builder.setContentTitle (title);
            builder.setTicker (title);

            int prevNotId;
            // A title already in the map reuses its stored ID, so the notification replaces the
            // earlier one with the same title. If the ID's app-icon status no longer matches, the
            // old notification is cancelled first.
            if (title.length () > 0 && getVarPrefs ().contains (title)) {
                prevNotId = getPrefInt (title);
                if (packageIcon != hasPref (prevNotId))
                    cancelNotificationId (nm, prevNotId);
            } else {
                // New titles get fresh IDs. If the largest stored ID is 7, the counter starts at
                // 27, this notification gets 27 and the next one 28. The mapping is committed at
                // once.
                if (lastSelectedIndex < 0) {
                    lastSelectedIndex = getMaxVarValue () + 20;
                    TaskerLog.logInfo ("E", "initialized notify IDs to " + lastSelectedIndex);
                }
                prevNotId = lastSelectedIndex++;
                getVarPrefs ().edit ().putInt (title, prevNotId).commit ();
            }

            if (permanent) builder.setOngoing (true);
            else builder.setAutoCancel (true);

            builder.setNumber (resultCode);

            builder.setOnlyAlertOnce (true);

            Intent intent = new Intent (this, ReceiverStaticNotification.class);
            intent.setAction ("net.ixletro.android.tasker.NOTORUM");
            // The data URI carries the notification ID and the request code is the ID, so each
            // notification gets its own broadcast PendingIntent instead of sharing one.
            intent.setData (Uri.fromParts (ExecuteService.class.getName (), Integer.toString (prevNotId), null));
            intent.putExtra ("title", (CharSequence) title);
            intent.putExtra ("pkg", getPackageName ());

            PendingIntent pendingIntent = PendingIntent.getBroadcast (this, prevNotId, intent, 0);

            builder.setContentText (message);
            builder.setContentIntent (pendingIntent);

            int defaults;
            // Each code sets one alert type. With 536 a vibrate pattern is used, from arg 4. With
            // 525 lights use the colour in arg 4 and the on/off period in arg 5. With 538 a sound
            // file is used, from arg 4. An empty or non-positive setting uses the system default
            // instead.
            if (code == 536) {
                String vibrationSpec = VariableStore.getVariableValue
                    (this, act.getStringArg (4).getText (), taskExtras);
                if (vibrationSpec.length () > 0) {
                    builder.setVibrate (ActionSpecs.parseVibratePattern (vibrationSpec));
                    defaults = 0;
                } else {
                    defaults = Notification.DEFAULT_VIBRATE;
                }
            } else if (code == 525) {
                int period = evaluateIntArg (act, 5, taskExtras);
                if (period != Integer.MAX_VALUE && period > 0) {
                    builder.setLights (ActionSpecs.getColour (act.getIntegerArg (4).getInt ()), period, period);
                    defaults = 0;
                } else {
                    defaults = Notification.DEFAULT_LIGHTS;
                }
            } else if (code == 538) {
                String uriSpec = VariableStore.getVariableValue
                    (this, act.getStringArg (4).getText (), taskExtras);
                if (uriSpec.length () == 0) {
                    defaults = Notification.DEFAULT_SOUND;
                } else {
                    File soundFile = getFile (uriSpec, act.fileAccess (), true, true, false);
                    // If the sound file does not resolve, no sound is set and the defaults stay 0,
                    // so this notification is silent.
                    if (soundFile != null) {
                        builder.setSound (Uri.parse (soundFile.toString ()));
                    }
                    defaults = 0;
                }
            } else {
                defaults = 0;
            }
            builder.setDefaults (defaults);

            addNotificationActions (act, builder, prevNotId, packageIcon, taskExtras);

            if (NotificationBuilderHelper.supportsPriority ()) {
                int ai = act.getCode ();
                int priArg;
                switch (ai) {
                // The priority argument sits at a different index for each code. An unlisted code
                // logs an error and sets no priority.
                case 523: priArg = 5; break;
                case 525: priArg = 6; break;
                case 536: priArg = 5; break;
                case 538: priArg = 5; break;
                default:
                    TaskerLog.logError ("E", "unhandled not code: " + ai);
                    priArg = -1;
                    break;
                }

                if (priArg >= 0) {
                    int pri = evaluateIntArg (act, priArg, taskExtras);
                    NotificationBuilderHelper.setPriority (builder,
                        (pri == 0 ? ActionSpecs.getOptionMax (ai, priArg) : pri)
                            - ActionSpecs.getOptionStep (ai, priArg) - 2);
                }
            }

            Notification n = NotificationBuilderHelper.build (builder);

            // App-icon notifications are posted through the helper, and their ID-to-package record
            // in the group preferences lets a cancel-all find them later. Others go to the
            // NotificationManager directly.
            if (packageIcon) {
                NotificationHelper.showWithAppIcon (this,
                                      iconRef.getPackage (), prevNotId, n,
                                      title.toString (), message.toString (), pendingIntent);
                String iconPkg = iconRef.getPackage ();
                getGroupPrefs ().edit ().putString
                    (String.valueOf (prevNotId), iconPkg).commit ();
                rc = -1;
            } else {
                nm.notify (prevNotId, n);
                rc = -1;
            }
        }

        return rc;
    }

    ///////////////////// websites

    private int runHttpRequest (TaskAction act, Task task) {

        int result = -1;
        int actionCode = act.getCode ();

        String method;
        // Code 116 sends POST; every other code sends GET.
        if (actionCode == 116) method = "POST";
        else method = "GET";

        StringBuilder urlSb = new StringBuilder ();
        String webserver = null;

        String s = getActionString (this, 0, act, task.getBundle ());
        String path = getActionString (this, 1, act, task.getBundle ());

        boolean getReturn2var = isSlotActive (act, 8);
        boolean errorOnNullResult = act.reportErrors ();

        String name = null;
        if (s.startsWith ("https://")) {
            name = "https://";
            s = s.substring (8);
        } else if (s.startsWith ("http://")) {
            name = "http://";
            s = s.substring (7);
        }

        // optional credentials: <name>:<password>@<host>:<port>
        int atIndex = s.lastIndexOf ('@');
        String nameAndPw;
        if (atIndex != -1) {
            if (atIndex < s.length () - 1 && atIndex != 0) {
                webserver = s.substring (atIndex + 1);
                nameAndPw = s.substring (0, atIndex);
            } else {
                TaskerLog.logConditionalError ("E", errorOnNullResult, "@ at start/end of server-port spec " + null);
                result = -3;
                nameAndPw = null;
            }
        } else {
            webserver = s;
            nameAndPw = null;
        }

        if (name == null) name = "http://";

        urlSb.append (name);
        urlSb.append (webserver);

        if (path.length () > 0) {
            if (!path.startsWith ("/")) urlSb.append ("/");
            // A missing leading slash is added. Only spaces are escaped here; other characters
            // pass through as written.
            urlSb.append (path.replace (" ", "%20")); // don't allow spaces
        }

        String contentType = expandText (act.getStringArg (6).getText (), task);

        // POST without an explicit content type is sent as form-urlencoded, which also selects the
        // key=value encoding below.
        if (method.equals ("POST") && TextUtils.isEmpty (contentType))
            contentType = "application/x-www-form-urlencoded";

        String dataText = expandText (act.getStringArg (2).getText (), task);

        TaskerLog.logInfo ("E", "prot: " + name + " serverport: " + webserver + " contenttype: " + contentType);

        boolean postFromFile;

        if (dataText.length () > 0) {
            // For POST, a single line that starts with the file separator and has no '=' is taken
            // as a file whose contents form the body. An unresolvable file gives -3.
            if (actionCode == 116 && dataText.startsWith (File.separator) && !dataText.contains ("\n") && !dataText.contains ("=")) {

                File postFile = getFile (dataText, act.fileAccess (), true, true, false);

                TaskerLog.logInfo ("E", "handle post from file " + dataText);

                if (postFile == null) {
                    result = -3;
                    postFromFile = false;
                    dataText = null;
                } else {
                    dataText = postFile.toString ();
                    postFromFile = true;
                }

            } else if (actionCode == 118 ||
                       contentType.equals ("application/x-www-form-urlencoded")) {

                TaskerLog.logInfo ("E", "get or null");

                StringBuilder keyValueSb = new StringBuilder ();
                if (dataText.length () > 0) {
                    // Each line is split at its first '=' only, so values may contain '='. Both
                    // parts are URL-encoded and joined with '&', so "a=1\nb=2" becomes "a=1&b=2".
                    // Lines without '=' are skipped.
                    String[] lines = dataText.split ("\n");

                    for (int i = 0; i < lines.length; i++) {
                        String[] els = lines[i].split (Pattern.quote ("="), 2);
                        if (els.length == 2) {
                            if (keyValueSb.length () > 0) keyValueSb.append ("&");
                            keyValueSb.append (FileUtil.urlEncode (els[0])).append ("=").append (FileUtil.urlEncode (els[1]));
                        } else TaskerLog.logConditionalInfo ("E", errorOnNullResult, "bad attribute: no = :" + lines [i]);
                    }
                }

                // For code 118 the pairs become the query string and there is no body; for form
                // POST they become the body, or null if no pair was valid.
                if (actionCode == 118) {
                    if (keyValueSb.length () > 0)
                        urlSb.append ("?").append (keyValueSb.toString ());
                    postFromFile = false;
                    dataText = null;
                } else {
                    dataText = keyValueSb.length () > 0 ?
                            keyValueSb.toString () : null;
                    postFromFile = false;
                }

            } else if (actionCode == 116) {
                postFromFile = false;
            } else {
                postFromFile = false;
                dataText = null;
            }
        } else {
            postFromFile = false;
            dataText = null;
        }

        String userName = evalArg (act, 3, task.getBundle ());
        String pass = evalArg (act, 4, task.getBundle ());

        int timeoutSecs = evaluateIntArg (act, 5, task.getBundle ());
        if (timeoutSecs == Integer.MAX_VALUE) result = -3;
        if (result != -3) {

            // Seconds become milliseconds, so 30 gives 30000; an unevaluable timeout gives -3
            // earlier.
            int timeoutMS = timeoutSecs * 1000;

            File saveFile = null;
            String saveTo = expandText (act.getStringArg (7).getText (), task);
            if (saveTo.length () > 0) {
                saveFile = getFile (saveTo, act.fileAccess (), false, true, false);
            }

            // The request goes out only when no save path was given or that path resolved to a
            // file. Arg 8 being active makes the response go to a variable.
            if (saveTo.length () == 0 || saveFile != null) {
                TaskerLog.logInfo ("E", "method: " + method + " url: " + urlSb + " timout: " + timeoutMS + " dataisfile " + postFromFile + " save " + saveFile);
                result = sendHttpRequest (method, urlSb.toString (), nameAndPw, dataText,
                                   postFromFile,
                                   timeoutMS, contentType, userName, pass, saveFile,
                                   task.getBundle (),
                                   getReturn2var, getReturn2var,
                                   errorOnNullResult);
            }
        }

        return result;
    }

    //////////////////////////////////////////////////////////////
    // plugins

    private int firePluginAction (TaskAction act, Task vg, Bundle taskExtras) {
        int taskId = vg.getTaskId ();

        // Nothing is sent unless the signature check passes; otherwise, and after a
        // fire-and-forget broadcast, the result is -5.
        if (VariableStore.checkSignature (this)) {

            int ai = act.getCode ();
            String pluginName = ActionSpecs.getActionName (ai);
            BundleArg pluginConfig = act.getBundleArg (0);

            int waitCode = runTask (act, 3, true, true, taskExtras);

            Intent i = PluginIds.pluginIntent
                (this, PluginAction.Action, ai, pluginConfig.getBundle ());
            // A missing plugin intent or a failed arg 3 yields -3 before anything is broadcast.
            if (i == null || waitCode == Integer.MAX_VALUE) return -3;

            if (pluginConfig.hasExtras ()) {
                // This key is removed from the stored configuration bundle itself before
                // expansion, so it never reaches the plugin's extras.
                pluginConfig.getBundle ().remove ("net.ixletro.android.tasker.RELEVANT_VARIABLES");

                Bundle iExtras = pluginConfig.getExpandedBundle (this, pluginName, taskExtras);

                i.putExtras (iExtras);

                TaskerLog.logInfo ("E", "FIRE PLUGIN: " + pluginName + " / " +
                                     i.getAction () + ": " + iExtras.size () +
                                     " bundle keys");
            } else {
                TaskerLog.logInfo ("E", "FIRE PLUGIN: " + pluginName + " / " +
                                     i.getAction () + ": no extras");
            }

            ComponentName cn = i.getComponent ();
            if (cn == null) {
                TaskerLog.logError ("E", pluginName + ": null component name");
            } else {
                TaskerLog.logInfo ("E", pluginName + ": plugin comp: " + cn.getPackageName () +
                                     "/" + cn.getClassName ());
            }

            // A positive wait value means the plugin must report back. The wait is registered
            // first, then the completion intent for this task ID is attached, and the broadcast is
            // sent ordered so OrderedReceiver sees the result.
            if (waitCode > 0) {

                String displayText = ActionSpecs.getDisplayText (this, act,
                                                                taskExtras, taskId);

                try {
                    // The plugin's no-timeout value dismisses the display text instead of starting
                    // a timed wait.
                    if (waitCode == PluginIds.getNoTimeoutValue ())
                        dismissTask (displayText);
                    else addWaitType (displayText, waitCode);

                    i.putExtra ("net.ixletro.android.tasker.extras.COMPLETION_INTENT",
                                PluginIds.completionIntent (this, taskId).toUri (Intent.URI_INTENT_SCHEME));

                    sendOrderedBroadcast (i, null, new OrderedReceiver (this, vg), null, -1,
                                          null, null);
                    return -1;
                } catch (Exception e) {
                    // Any failure while sending undoes the wait registered above, so the task is
                    // not left waiting on a broadcast that never went out.
                    reportError (549, new Object[] { pluginName, e.toString () });
                    dropWaitTask (displayText);
                    return -3;
                }
            }
            sendBroadcast (i, null);
        }
        return -5;
    }

    //////////////////////////////////////////////////////////////
    // file

    private int runFileOp (TaskAction act, ActionContext context, Bundle taskExtras) {
        int operation = getIntArg (act, 0);
        String path = evalArg (act, 1, taskExtras);

        // Only Delete does anything; every other operation is a no-op, and the method always
        // returns -1.
        switch (FunctionUtil.fromCode (operation)) {
        case Delete:
            // an empty path clears everything
            if (path.length () == 0) {
                FunctionUtil.store.clearAll ();
                context.clearAll ();
                break;
            }
            context.remove (path);
            FunctionUtil.store.remove (path);
            break;
        default:
            break;
        }

        return -1;
    }
}
