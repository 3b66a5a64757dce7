/*
 * Runs single task actions for a background service. Each private method reads an action's
 * argument slots, evaluates them against the task's variable bundle, performs one device, intent,
 * scene or file operation, and returns a status code: -1 on the success path, -3 on failure, and
 * -4 from queryAction. Static fields (lock, cachedBitmap, the busy and running flags,
 * pendingTasks, recorder) are shared by every instance, while tasks, listeners and activeSet
 * belong to the running service. Queue maintenance holds the tasks list monitor so removal,
 * run-log records and listener notification happen as one step. Long operations check timeToLeave
 * so a stop request can skip further work.
 */
package net.ixletro.android.tasker;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    /**
     * Monitor used by hasCachedBitmap when reading cachedBitmap.
     */
    private static Object lock = new Object();

    private static volatile Bitmap cachedBitmap = null;

    private static volatile boolean busy = false;

    private static boolean running = false, paused = false;
    private static int activeCount;

    private static List pendingTasks;
    static volatile Bundle pendingExtras;

    private static Pattern cachedPattern = null;
    private static Pattern cachedAltPattern = null;
    private static Map sharedMap = new HashMap();
    private static MediaRecorder recorder = null;

    SharedPreferences prefs;

    private int focusMode = 1;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    private boolean audioFocusHeld = false;

    /**
     * Sends the base64 payload from slot 2 as a data SMS on the port from slot 1 to each
     * comma-separated number in slot 0. The status stays -3 unless the recipient loop is reached.
     */
    private int sendBinarySms(String taskName, TaskAction action, Bundle vars) {
        int status = -3;

        // Integer.MAX_VALUE is treated as "no usable port", so that value skips every send and the
        // method returns -3.
        final int _port = evaluateIntArg(action, 1, vars);
        if (_port != Integer.MAX_VALUE) {
            final String _base64data = evalArg(action, 2, vars);
            final byte[] smsData = Base64.decode(_base64data, Base64.DEFAULT);
            if (smsData == null)
                TaskerLog.logWarn("E", "base64decode failed: " + _base64data);
            else if (smsData.length > 133)
                TaskerLog.logWarn("E", taskName + ": binary data " + smsData.length + "bytes , max 133");
            else {
                // "111,222" gives two recipients, and each one gets its own sendDataMessage call.
                final String[] numbers = evalArg(action, 0, vars).split(",");
                if (FileUtil.isEmptyArray((Object[])numbers))
                    TaskerLog.logWarn("E", taskName + ": no recipients");
                else {
                    for (String _number : numbers) {
                        // No sent or delivery intents are passed, so a -1 status only means the
                        // sends were issued, not that they were delivered.
                        SmsManager.getDefault().sendDataMessage(_number, null,
                                (short)_port, smsData, null, null);
                        TaskerLog.logInfo("E", taskName + ": sent " + _base64data + " as " + smsData.length + " bytes ");
                    }
                    status = -1;
                }
            }
        }

        return status;
    }

    private boolean engaged = false;
    boolean active = false;
    List tasks = new ArrayList();
    int lastStartId = 0;

    Boolean timeToLeave = false;
    List listeners = new ArrayList();

    private Map expiryMap = new HashMap();

    volatile Set activeSet = new HashSet();

    private Handler handler;

    /**
     * The number is URI-encoded before it is appended to "tel:", so characters such as '#' reach
     * the dialer intact. Slot 1 picks ACTION_CALL, which places the call, over ACTION_DIAL, which
     * only opens the dialer.
     */
    private int dialNumber(TaskAction action, Bundle vars) {
        final String number = evalArg(action, 0, vars);
        final boolean call = isSlotActive(action, 1);
        final Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + Uri.encode(number)));
        return startIntentWithFlags(intent, true) ? -1 : -3;
    }

    /**
     * Walks the queue from the end, so removing index i never shifts entries that are still to be
     * visited. For each finished task it records an ExitErr or ExitOK run-log entry depending on
     * flag 2, cleans up, reports the finish with success equal to "flag 2 not set", and tells
     * listeners. The whole pass holds the tasks monitor, and updateQueueState runs once at the
     * end, only if something was removed.
     */
    static void removeFinishedTasks(ExecuteService service) {
        synchronized (service.tasks) {
            boolean removedAny = false;
            for (int index = service.tasks.size() - 1; index >= 0; index--) {
                final RunningTask task = (RunningTask) service.tasks.get(index);
                if (task.isFinished()) {
                    TaskerLog.logInfo("E", "remove finished task from q: " + task.getName());
                    service.tasks.remove(index);
                    RunLog.record(service, service.prefs,
                            task.isFlagSet(2) ? RunLogEntryType.ExitErr : RunLogEntryType.ExitOK, task);
                    service.cleanupTask(task);
                    service.onTaskRemoved();
                    notifyTaskFinished(service, task.getName(), task.getOrigin(), !task.isFlagSet(2));
                    service.notifyListeners(task.getId(), task.getOwnerId());
                    removedAny = true;
                }
            }
            if (removedAny)
                service.updateQueueState();
        }
    }

    /**
     * Reads under lock, so the answer is consistent with any writer that also holds lock.
     */
    public static boolean hasCachedBitmap() {
        synchronized (lock) {
            return cachedBitmap != null;
        }
    }

    /**
     * A new AudioFocusListener replaces focusListener on every call. retainFocus is passed as the
     * stream type argument of requestAudioFocus. If the audio service can't be obtained, this
     * returns true and the caller proceeds without focus. A denied request abandons speech focus
     * and returns false.
     */
    private boolean requestAudioFocus(int retainFocus) {
        AudioManager audioManager = (AudioManager)SystemServices.getService(this, AUDIO_SERVICE, "E", "saf");
        if (audioManager != null) {
            focusListener = new AudioFocusListener(this);
            if (audioManager.requestAudioFocus(
                    focusListener, retainFocus, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                TaskerLog.logInfo("E", "audio focus denied, stop");
                abandonSpeechFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the WiMAX state, maps it to 1 (on) or 0 (off), and resolves the target with
     * resolveToggle. It switches only when the target differs from the current value, then reads
     * the state again. A device without WiMAX logs a warning but still returns -1.
     */
    private int setWimaxState(String taskName, int newValSpecialCase)
    {
        boolean enable = false;
        int status;

        if (WimaxHelper.isAvailable(this))
        {
            final int wimaxState = waitForWimaxState();
            int currentState;

            // 3: enabled, 1: disabled, anything else is in transition
            if (wimaxState == 3)
            {
                currentState = 1;
                status = -1;
            }
            else if (wimaxState == 1)
            {
                currentState = 0;
                status = -1;
            }
            else
            {
                // A transitional state fails the action with -3 and no change is attempted.
                TaskerLog.logWarn("E", taskName + ": failed: wimax state unstable");
                status = -3;
                currentState = 0;
            }

            // timeToLeave is checked both before and after the change, so a stop request during
            // the wait skips the remaining work.
            if (timeToLeave)
                TaskerLog.logInfo("E", taskName + ": skipping, time to leave");
            else if (status == -1)
            {
                // Example: wimaxState 3 gives currentState 1. If resolveToggle yields 0,
                // setEnabled(false) is called and the method expects the second read to report 1.
                final int newState = resolveToggle(currentState, newValSpecialCase);

                TaskerLog.logInfo("E", taskName + ": state: " + wimaxState + " cur: " + currentState + " new: " + newState);
                if (currentState != newState)
                {
                    if (newState == 1)
                        enable = true;
                    WimaxHelper.setEnabled(this, enable);

                    final int wimaxState_afterChange = waitForWimaxState();

                    if (timeToLeave)
                        TaskerLog.logInfo("E", taskName + ": skipping, time to leave");
                    else if (enable && wimaxState_afterChange != 3 || !enable && wimaxState_afterChange != 1)
                        TaskerLog.logInfo("E", taskName + ": set " + enable + ": state still not correct: " + wimaxState_afterChange);
                }
            }
        }
        else
        {
            TaskerLog.logWarn("E", taskName + ": no wimax available");
            status = -1;
        }

        return status;
    }

    /**
     * Maps selector index 1 to vibrate, 2 to silent and any other value to normal. It returns -3
     * only when the audio service can't be obtained.
     */
    private int setRingerMode(String taskName, TaskAction action) {
        int status;

        final AudioManager audioManager = (AudioManager)SystemServices.getService(this, AUDIO_SERVICE, "E", "exesm");
        if (audioManager == null) {
            reportError(719, new Object[0]);
            status = -3;
        }
        else {
            final int requestedSilentMode = action.getIntArg(0).getValue(); // args: silent mode as per selector index
            int newRingerMode;
            switch (requestedSilentMode) {
                case 1:
                    newRingerMode = AudioManager.RINGER_MODE_VIBRATE;
                    break;
                case 2:
                    newRingerMode = AudioManager.RINGER_MODE_SILENT;
                    break;
                default:
                    // normal
                    newRingerMode = AudioManager.RINGER_MODE_NORMAL;
                    break;
            }

            TaskerLog.logInfo("E", taskName + ": " + VariableUtil.silentModeName(audioManager.getRingerMode())
                    + " -> " + VariableUtil.silentModeName(newRingerMode));

            // On Lollipop and later, silent is reached by setting the priority interruption filter
            // instead of calling setRingerMode. The other modes save the current filter, set the
            // ringer, and then restore the filter, so the filter in force before the call is kept.
            if (FileUtil.isLollipopOrLater()) {
                // compatibility shim for API 21
                if (newRingerMode == AudioManager.RINGER_MODE_SILENT) {
                    TaskerLog.logInfo("E", "lollipop compat, set filter to priority");
                    RingerModeUtil.setFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
                else {
                    final int filter = RingerModeUtil.getFilter();
                    TaskerLog.logInfo("E", "current filter " + filter);
                    audioManager.setRingerMode(newRingerMode);
                    RingerModeUtil.setFilter(filter);
                }
            }
            else
                audioManager.setRingerMode(newRingerMode);
            TaskerLog.logInfo("E", "now: " + VariableUtil.silentModeName(audioManager.getRingerMode()));

            status = -1;
        }

        return status;
    }

    /**
     * Builds an intent from slots 0 (action), 1 (category index), 2 (MIME type), 3 (data), 4 and 5
     * (extras), 6 (package) and 7 (class). Slot 8 then chooses the delivery: 0 broadcasts, 2
     * starts a service, and any other value starts an activity.
     */
    private int sendIntent(String taskName, TaskAction action, Bundle vars) {
        final String actionName = evalArg(action, 0, vars);
        final Intent intent;
        // An empty action string produces an intent with no action. That is still usable when a
        // package or component is set.
        if (actionName.length() == 0)
            intent = new Intent();
        else
            intent = new Intent(actionName);

        final String packageName = evalArg(action, 6, vars);
        final String className = evalArg(action, 7, vars);
        // A class name is used only together with a package. Without a package, slot 7 is ignored.
        if (packageName.length() > 0) {
            if (className.length() > 0)
                intent.setComponent(new ComponentName(packageName, className));
            else
                intent.setPackage(packageName);
        }

        final String category = ActionSpecs.getCategoryName(action.getIntArg(1).getValue());
        if (category != null)
            intent.addCategory(category);

        final String data = evalArg(action, 3, vars);
        String mimeType = evalArg(action, 2, vars);
        final boolean haveData = !TextUtils.isEmpty(data);
        final boolean haveType = mimeType.length() > 0;

        // MIME types are lowercased. CaseHelper is used when it is available, otherwise
        // String.toLowerCase.
        if (haveType) {
            if (CaseHelper.isAvailable())
                mimeType = CaseHelper.lowerCase(mimeType);
            else
                mimeType = mimeType.toLowerCase();
        }

        // setDataAndType is needed when both are present, because Intent.setData clears the type
        // and Intent.setType clears the data.
        if (haveData && haveType)
            intent.setDataAndType(Uri.parse(data), mimeType);
        else if (haveData)
            intent.setData(Uri.parse(data));
        else if (haveType)
            intent.setType(mimeType);

        final String firstExtra = evalArg(action, 4, vars);
        if (!TextUtils.isEmpty(firstExtra))
            addIntentExtra(intent, firstExtra);

        final String secondExtra = evalArg(action, 5, vars);
        if (!TextUtils.isEmpty(secondExtra))
            addIntentExtra(intent, secondExtra);

        int status;
        // Only SecurityException is caught. For activities, the boolean from startIntentWithFlags
        // is not checked, so a failed start still returns -1.
        try {
            switch (action.getIntArg(8).getValue()) {
                case 0:
                    TaskerLog.logInfo("E", "send broadcast...");
                    sendBroadcast(intent, null);
                    break;
                case 2:
                    TaskerLog.logInfo("E", "start service...");
                    startService(intent);
                    break;
                default:
                    TaskerLog.logInfo("E", "start activity...");
                    startIntentWithFlags(intent, true);
                    break;
            }
            status = -1;
        } catch (SecurityException e) {
            reportError(1123, new Object[]{taskName});
            status = -3;
        }

        return status;
    }

    /**
     * Reorders or filters an array variable according to the mode in slot 1. It returns -3 only
     * when the variable name in slot 0 doesn't evaluate.
     */
    private int processArray(TaskAction action, Bundle vars) {
        int status = -3;

        final String arrayName = evalVariableName(this, action, 0, vars);
        if (arrayName != null) {
            // The selector value indexes ArrayProcessMode.values() directly. A value outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            final ArrayProcessMode mode = ArrayProcessMode.values()[getSelectorArg(action, 1)];
            // Names are fetched for every mode except Squash. Sorts reorder only the values, so
            // the sorted values are written back onto the unchanged element names.
            final boolean wantNames = mode != ArrayProcessMode.Squash;
            final boolean keepPositions = mode == ArrayProcessMode.Squash || mode == ArrayProcessMode.RotateLeft
                    || mode == ArrayProcessMode.RotateRight || mode == ArrayProcessMode.Reverse
                    || mode == ArrayProcessMode.RemoveDuplicates;
            final boolean removeGaps = mode == ArrayProcessMode.Squash || mode == ArrayProcessMode.RemoveDuplicates;

            final List names = VariableUtil.getArrayNames(this, arrayName, wantNames, vars);
            final List values = VariableUtil.getArrayValues(this, arrayName, keepPositions, removeGaps, vars);

            TaskerLog.logInfo("E", "names: " + FileUtil.joinList(names));
            TaskerLog.logInfo("E", "values: " + FileUtil.joinList(values));

            switch (mode) {
                case RemoveDuplicates: {
                    // Records the index of every repeat after a value's first occurrence. For
                    // example, values [a,b,a,c,b] give indices [2,4].
                    final List<Integer> duplicateIndices = new ArrayList<>();
                    final Set seen = new HashSet();
                    for (int index = 0; index < values.size(); index++) {
                        final String value = (String) values.get(index);
                        if (seen.contains(value))
                            duplicateIndices.add(Integer.valueOf(index));
                        else
                            seen.add(value);
                    }
                    // The indices are removed in the comparator's order. Taking the higher index
                    // first (4, then 2) keeps the lower recorded indices pointing at the same
                    // elements, which turns [a,b,a,c,b] into [a,b,c].
                    Collections.sort(duplicateIndices, new DescendingIndexComparator(this));
                    for (Integer duplicateIndex : duplicateIndices) {
                        // Unboxing to int makes names.remove and values.remove call remove(int
                        // index) rather than remove(Object), which would search for an Integer
                        // element.
                        final int removeIndex = duplicateIndex;
                        names.remove(removeIndex);
                        values.remove(removeIndex);
                    }
                    break;
                }
                case Reverse:
                    Collections.reverse(values);
                    break;
                case RotateLeft:
                    Collections.rotate(values, -1);
                    break;
                case RotateRight:
                    Collections.rotate(values, 1);
                    break;
                case Shuffle:
                    Collections.shuffle(names);
                    break;
                case SortAlphaCasefull:
                    Collections.sort(values);
                    break;
                // Sorts case-sensitively and then reverses, which gives descending order.
                case SortAlphaCasefullReverse:
                    Collections.sort(values);
                    Collections.reverse(values);
                    break;
                case SortAlphaCaseless:
                    Collections.sort(values, new CaselessComparator(this));
                    break;
                case SortAlphaCaselessReverse:
                    Collections.sort(values, new CaselessReverseComparator(this));
                    break;
                case SortLengthShortestFirst:
                    Collections.sort(values, new ShortestFirstComparator(this));
                    break;
                case SortLengthLongestFirst:
                    Collections.sort(values, new LongestFirstComparator(this));
                    break;
                default:
                    break;
            }

            // Squash writes the values back as a packed array under the array name. The other
            // modes assign each value to its element name, choosing local or global storage from
            // the array name. Listeners are notified in every case.
            if (mode == ArrayProcessMode.Squash)
                VariableUtil.setArrayValues(this, arrayName, values, vars);
            else if (VariableUtil.isLocalName(arrayName))
                VariableUtil.setLocalValues(names, values, vars);
            else
                VariableUtil.setGlobalValues(this, names, values);

            VariableUtil.notifyArrayChanged(this, arrayName, vars);
            status = -1;
        }

        return status;
    }

    /**
     * Sends one music-service command selected by index from string resource list 82. An index
     * past the end of that list throws.
     */
    private void musicWidgetControl(int index) {
        TaskerLog.logInfo("E", "WIDGET CONTROL index " + index);
        final String[] commands = ResourceLists.getStrings(this, 82);
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", commands[index]);
        intent.addFlags(1073741824);
        sendBroadcast(intent);
    }

    /**
     * Copies the list under its own monitor before calling out. A listener that adds or removes
     * listeners during onQueueChange changes the list, not the array being iterated, so the loop
     * cannot fail with ConcurrentModificationException.
     */
    private void notifyListeners(int id, int value) {
        synchronized (listeners) {
            final Object[] snapshot = listeners.toArray();
            for (Object listener : snapshot)
                ((TaskQueueListener) listener).onQueueChange(id, value);
        }
    }

    /**
     * The setting string becomes the intent's data URI. Nothing is sent when action 332 isn't
     * supported. Any exception from sendBroadcast is logged and not rethrown.
     */
    private void sendPowerWidgetBroadcast(String setting) {
        if (ActionSpecs.isSupported(332)) {
            final Intent intent = FileUtil.newPowerWidgetIntent();
            intent.setData(Uri.parse(setting));
            try {
                sendBroadcast(intent);
            } catch (Exception e) {
                TaskerLog.logException("E", "sendPowerWidgetBroadcast", e);
            }
        }
        else
            TaskerLog.logInfo("E", "skipping power widget control, only supported between Donut and Froyo");
    }

    /**
     * Opens ActionEdit, preselecting the named action when the name resolves. An unknown name
     * reports error 1766 but the editor still opens with nothing preselected.
     */
    private int queryAction(String actionName) {
        int status = -1;

        final Intent intent = new Intent(this, ActionEdit.class);
        if (actionName.length() > 0) {
            final int actionIndex = ActionSpecs.getActionIndex(actionName);
            if (actionIndex == -1)
                reportError(1766, new Object[]{actionName});
            else
                intent.putExtra("actionindex", actionIndex);
        }
        intent.putExtra("raf", EditSource.Exe.toString());
        intent.addFlags(262144);

        // The proxy group and the active flag are set before launching. If the launch fails, both
        // are undone in reverse order and the method returns -4. If the launch succeeds, both stay
        // set.
        enterGroup("Proxy Group");
        setProxyActive(true, "doQueryAction");
        if (!startIntentWithFlags(intent, true)) {
            setProxyActive(false, "doQueryAction (failed)");
            leaveGroup("Proxy Group");
            status = -4;
        }

        return status;
    }

    /**
     * Both paths must resolve and differ, otherwise the method returns -3. With slot 2 set, the
     * move runs as a shell mv with a 7-second timeout, and a shell failure returns -3 without a
     * report.
     */
    private int moveFile(String taskName, TaskAction action, Bundle vars) {
        final File src = getFile(evalArg(action, 0, vars), taskName, true, true, true);
        if (src != null) {
            File dest = getFile(evalArg(action, 1, vars), taskName, false, true, true);
            if (dest != null && !src.equals(dest)) {
                if (isSlotActive(action, 2)) {
                    final String cmd = "mv " + FileUtil.quote(src.toString()) + " "
                            + FileUtil.quote(dest.toString());
                    if (Shell.runWithTimeout(true, 7000, cmd) == 0)
                        return -1;
                } else {
                    // Moving into a directory keeps the source name. For example, /a/x.txt moved
                    // to directory /b becomes /b/x.txt.
                    if (dest.isDirectory())
                        dest = new File(dest, src.getName());
                    // File.renameTo fails across filesystems. In that case error 1539 is reported
                    // and the method returns -3.
                    if (src.renameTo(dest))
                        return -1;
                    reportError(1539, new Object[]{src.toString(), dest.toString()});
                }
            }
        }
        return -3;
    }

    /**
     * An already empty array still succeeds with -1. The method fails only when the name can't be
     * evaluated.
     */
    private int clearArrayVariable(TaskAction action, Bundle vars) {
        int status = -3;
        final String arrayName = evalVariableName(this, action, 0, vars);
        if (arrayName != null) {
            if (VariableUtil.countArrayItems(this, arrayName, vars) > 0)
                VariableUtil.clearArray(this, arrayName, vars);
            status = -1;
        }
        return status;
    }

    static File tempFile = null;
    /**
     * Indexed by button number. Entries 1 and 5 are never read, because toggleMediaButton
     * substitutes PAUSE and PLAY for them. An index above 5 throws.
     */
    private static final int[] keyCodes = {
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    };

    /**
     * For button 1 (pause), nothing is sent when no music is active.
     */
    private void toggleMediaButton(int buttonIndex) {
        if (buttonIndex == 1) {
            final AudioManager audioManager = (AudioManager)SystemServices.getService(this, AUDIO_SERVICE, "E", "dmcvb");
            if (audioManager != null && !audioManager.isMusicActive()) {
                TaskerLog.logInfo("E", "buttonMediaControl: music not active, don't toggle pause");
                return;
            }
        }

        final int keyCode;
        if (buttonIndex == 1)
            keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        else if (buttonIndex == 5)
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        else
            keyCode = keyCodes[buttonIndex];

        TaskerLog.logInfo("E", "BUTTON CONTROL index " + buttonIndex + " code " + keyCode);

        // Both events share a down time 1 ms before the up event's time, so the receiver sees them
        // as one press and release of the same key.
        final long eventTime = SystemClock.uptimeMillis();
        long downTime = eventTime-1;
        sendMediaKey(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0);
        sendMediaKey(downTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
    }


    /**
     * Resolves the target with toggleState and changes the setting only when it differs. After a
     * change it waits 300 ms and then notifies power widgets with "99". It returns -3 only when
     * the connectivity service or CompatHelper is unavailable.
     */
    private int setMobileData(int newValSpecialCase) {
        int status = -1;

        final ConnectivityManager connectivityManager =
                (ConnectivityManager)SystemServices.getService(this, CONNECTIVITY_SERVICE, "E", "dmdd");

        if (connectivityManager == null) {
            status = -3;
        }
        else if (!CompatHelper.isAvailable()) {
            TaskerLog.logWarn("E", "can't toggle mobile data");
            status = -3;
        }
        else {
            final boolean currentState = CompatHelper.isMobileDataEnabled(connectivityManager);
            final boolean newState = toggleState(currentState, newValSpecialCase);
            if (newState != currentState) {
                CompatHelper.setMobileDataEnabled(connectivityManager, newState);
                waitFor(300);
                sendPowerWidgetBroadcast("99");
            }
        }

        return status;
    }

    /**
     * Optionally overwrites the file for the number of passes in slot 1, then deletes it. A failed
     * overwrite is only logged, and deletion still runs.
     */
    private int shredFile(String taskName, TaskAction action, Bundle vars)
    {
        int status = -3;

        final String target = evalArg(action, 0, vars);
        final boolean useRoot = isSlotActive(action, 2);
        final boolean useErrorLog = action.isReportErrors();
        final File file = resolveFile(target, taskName, useErrorLog, !useRoot, true, false);

        if (file != null)
        {
            final int passes = evaluateIntArg(action, 1, vars);
            // Overwriting is skipped when passes is 0 or less, or when it is Integer.MAX_VALUE.
            if ((passes > 0) && (passes != Integer.MAX_VALUE))
                if (!FileUtil.shredFileBytes(file, passes))
                    TaskerLog.logConditionalInfo("E", useErrorLog, taskName + ": failed to shred " + file);

            // The shell path first tries rm -f and, only if that fails, plain rm. The status comes
            // from the last command run.
            if (useRoot)
            {
                String command = "rm -f " + FileUtil.quote(file.toString());
                status = Shell.runWithTimeout(true, 7000, command) == 0 ? -1 : -3;

                if (status != -1)
                {
                    // retry without -f
                    command = "rm " + FileUtil.quote(file.toString());
                    status = Shell.runWithTimeout(true, 7000, command) == 0 ? -1 : -3;
                }
            }
            else
            {
                if (file.delete())
                    status = -1;
                else
                {
                    // A failed plain delete returns -3 and reports message 26 only when the action
                    // has error reporting on.
                    status = -3;
                    if (useErrorLog)
                        reportMessage(26, new Object[]{file.toString()});
                }
            }
        }

        return status;
    }

    /**
     * Polls every 100 ms, logging each time, until MonitorService.getLastWifiDisableTime() returns
     * 1000 or more.
     */
    private void waitForWifiSettle(String taskName) {
        while (MonitorService.getLastWifiDisableTime() < 1000) {
            TaskerLog.logInfo("E", taskName + ": monitor just disabled wifi, give wifi manager time to effect");
            waitFor(100);
        }
    }

    /**
     * Empties the queue under its monitor. Unlike removeFinishedTasks, it writes no run-log
     * entries, runs no per-task cleanup and calls no listeners.
     */
    static void clearTaskQueue(ExecuteService service) {
        synchronized (service.tasks) {
            service.tasks.clear();
            service.updateQueueState();
        }
    }

    /**
     * A page number is attached only when it is above 0. The same page goes into two extras, so
     * launchers reading either key receive it. A failed launch reports message 1707.
     */
    private void setHomeScreen(TaskAction action, Bundle vars) {
        final Intent homeIntent = AppInfo.newLauncherIntent();
        final int screenPage = evaluateIntArg(action, 0, vars);
        if (screenPage > 0) {
            homeIntent.putExtra("net.ixletro.android.tasker.extras.HOME_PAGE", screenPage);
            homeIntent.putExtra("com.fede.launcher.extra.SCREEN", screenPage);
        }

        if (!startIntentWithFlags(homeIntent, true))
            reportMessage(1707, new Object[0]);
    }

    /**
     * As in moveFile, the source must resolve and must differ from the destination. With slot 2
     * set, the copy runs as a shell cp with a 7-second timeout. Otherwise FileUtil.copyFileTo
     * writes into dest, or into dest/<source name> when dest is a directory, so /a/x.txt copied to
     * directory /b becomes /b/x.txt.
     */
    private int copyFile(String task, TaskAction action, Bundle vars)
    {
        int status = -3;

        final File src = getFile(evalArg(action, 0, vars), task, true, true, false);
        if (src != null) {
            final File dest = getFile(evalArg(action, 1, vars), task, false, true, true);
            if (dest != null && !src.equals(dest)) {
                final boolean kernel = isSlotActive(action, 2);
                if (kernel) {

                    final String cmd = "cp " + FileUtil.quote(src.toString()) + " "
                            + FileUtil.quote(dest.toString());
                    if (Shell.runWithTimeout(true, 7000, cmd) == 0)
                        status = -1;
                } else if (FileUtil.copyFileTo(src, dest.isDirectory() ? new File(dest, src.getName()) : dest, false))
                    status = -1;
            }
        }

        return status;
    }

    /**
     * The scene name is variable-evaluated, but the layout string in slot 3 is passed as stored.
     * Slot 2 controls whether progress is shown.
     */
    private int createScene(TaskAction action, Bundle vars)
    {
        final String sceneName = evalArg(action, 0, vars);
        final String _layoutStr = action.getStringArg(3).getValue();
        final boolean showProgress = isSlotActive(action, 2);
        final boolean created = DeviceActions.createScene(this, sceneName, _layoutStr, showProgress);
        return created ? -1 : -3;
    }

    private static Intent makeWidgetIntent(String s)
    {
        return new Intent("net.ixletro.android.zoom.ACTION_MAKE_CHANGES").setData(Uri.parse("widget://" + s));
    }

    /**
     * Broadcasts a network mode change only when the wanted mode differs from the current
     * preferred_network_mode setting. The phone type is only logged.
     */
    private void setNetworkMode(int encodedInt) {
        final TelephonyManager tm = (TelephonyManager)SystemServices.getService(this, TELEPHONY_SERVICE, "E", "doNM");

        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        if (tm != null)
            phoneType = tm.getPhoneType();

        final int currentNetworkMode = FileUtil.getIntSetting(getContentResolver(), "preferred_network_mode");

        int wanted2;
        TaskerLog.logInfo("E", "mode index: " + encodedInt + " curPref: " + currentNetworkMode);
        // indices from 256 up carry the raw network mode
        if (encodedInt >= 256)
            wanted2 = encodedInt - 256;
        else
            wanted2 = ActionSpecs.flagMask(encodedInt);

        TaskerLog.logInfo("E", "current mode: " + currentNetworkMode + " wanted: " + wanted2 + " phone type: " + phoneType);

        if (wanted2 != currentNetworkMode) {
            TaskerLog.logInfo("E", "send network modification broadcast");
            sendBroadcast(new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE")
                    .putExtra("networkMode", wanted2));
        }
    }

    /**
     * Returns -1 when the key isn't stored.
     */
    private int getPrefInt(String key) {
        return getVarPrefs().getInt(key, -1);
    }

    /**
     * Identical source and destination, or either path unresolved, returns -3 without any message.
     * The shell path uses cp -r with a 60-second timeout, longer than the 7 seconds the
     * single-file commands get.
     */
    private int copyDirectory(String taskName, TaskAction action, Bundle vars)
    {
        int status = -3;
        final File src = getFile(evalArg(action, 0, vars), taskName, true, false, true);
        if (src == null)
            ;
        else {
            final File dest = getFile(evalArg(action, 1, vars), taskName, false, false, true);
            if (dest == null)
                ;
            else if (src.equals(dest)) {
            }
            else if (isSlotActive(action, 2))
            {
                if (Shell.runWithTimeout(true, 60000, "cp -r " + FileUtil.quote(src.toString()) + " " + FileUtil.quote(dest.toString())) == 0)
                    status = -1;
            }
            else
            {
                // destination should end up as a dup of the source directory
                // if it exists already, it should become a containing directory
                final File copyDest =
                        dest.exists() ?
                                (new File(dest, src.getName())) :
                                dest;

                if (FileUtil.copyTree(src, copyDest, true))
                    status = -1;
            }
        }

        return status;
    }

    /**
     * Slot 0 names the layout and slot 1 names the scene. The method returns -1 only when
     * DeviceActions.removeScene reports success.
     */
    private int removeScene(TaskAction action, Bundle vars) {
        final String layoutName = evalArg(action, 0, vars);
        final String sceneName = evalArg(action, 1, vars);
        final boolean removed = DeviceActions.removeScene(this, layoutName, sceneName);
        return removed ? -1 : -3;

    }
    /**
     * The group code is looked up as its decimal string key in the group preferences.
     */
    private boolean hasPref(int groupCode) {
        final String hasCode = String.valueOf(groupCode);
        return getGroupPrefs().contains(hasCode);
    }

    /**
     * Code 1 appends " recovery", 2 appends " bootloader", 3 appends " -p", and any other code
     * runs a plain reboot. The command gets a 10-second timeout and returns -1 only on exit status
     * 0.
     */
    private static int reboot(int code) {
        String cmd = "reboot";
        switch (code) {
            case 1: cmd += " recovery";
                break;
            case 2: cmd += " bootloader";
                break;
            case 3: cmd += " -p";
                break;
            default:
                break;
        }

        TaskerLog.logInfo("E", cmd);
        return Shell.runWithTimeout(true, 10000, cmd) == 0 ? -1 : -3;
    }

    /**
     * A scene that doesn't exist is only logged and still returns -1. The method returns -3 only
     * when an existing scene fails to be destroyed.
     */
    private int destroyScene(String sceneName) {
        int retval = -1;
        if (!DeviceActions.sceneExists(sceneName)) {
            final String err = "doDestroyScene: " + sceneName + ": doesn't exist";
            TaskerLog.logInfo("E", err);
        }
        else {
            final boolean status = DeviceActions.destroyScene(this, sceneName, true);
            if (!status)
                retval = -3;
        }

        return retval;
    }


    /**
     * Resolves a file or directory from slot 0. Slot 1 allows recursive deletion, and slot 2
     * selects the shell path.
     */
    private int deleteFile(String taskName, TaskAction action, Bundle vars)
    {
        final String target = evalArg(action, 0, vars);

        final boolean useErrorLog = action.isReportErrors();
        final File	file  = resolveFile(target, taskName, useErrorLog, true, false, true); // dir ok
        if (file != null)
        {
            final boolean useRoot =	isSlotActive(action, 2);
            final boolean	deleteContents =	isSlotActive(action, 1);

            // The filesystem root "/" is rejected before any deletion is attempted.
            if (File.separator.equals(file.getPath())) // never try to delete the filesystem root
            {
                TaskerLog.logConditionalInfo("E", useErrorLog, "refusing to attempt root deletion");
                return -3;
            }

            // Deletion runs only when recursion is allowed or file.list() yields an empty array.
            if (deleteContents || FileUtil.isEmptyArray((Object[])file.list()))
            {
                int status;
                if (useRoot)
                {
                    // A recursive delete uses rm -r -f, and a non-recursive one uses rmdir, each
                    // with a 7-second timeout.
                    String command2 = deleteContents ? "rm -r -f" : "rmdir";
                    command2 += ' ';
                    command2 += FileUtil.quote(file.toString());

                    status = Shell.runWithTimeout(true, 7000, command2) == 0 ? -1 : -3; // can be dir or file here
                }
                else
                {
                    if (FileUtil.deleteRecursive(file))
                        status = -1;
                    else
                        status = -3;
                }

                // Any failure logs resource 1164 and returns -3.
                if (status != -1)
                    logResource(useErrorLog, 1164, new Object[]{file.toString()});
                return status;
            }

            // non-recursive and not an empty directory
            logResource(useErrorLog, 306, new Object[]{file.toString()});
        }

        return -3;
    }

    /**
     * Slot 1 picks ACTION_WEB_SEARCH over ACTION_SEARCH, and slot 0 supplies the query. The result
     * of starting the intent is not checked.
     */
    private void openWebSearch(TaskAction action, Bundle vars) {
        final boolean giveFocus = isSlotActive(action, 1);
        final String query = evalArg(action, 0, vars);
        final Intent intent = new Intent(giveFocus ? Intent.ACTION_WEB_SEARCH : Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        startIntentWithFlags(intent, true);
    }

    /**
     * Slot 1 also creates missing parent directories, either through mkdir -p or File.mkdirs. Slot
     * 2 runs the command in a shell with a 7-second timeout.
     */
    private int makeDirectory(String taskName, TaskAction action, Bundle vars) {
        final File target = getFile(evalArg(action, 0, vars), taskName, false, false, true);

        int status = -3;
        if (target != null) {
            final boolean kernel = isSlotActive(action, 2);
            final boolean makeParents = isSlotActive(action, 1);

            if (kernel) {
                final String cmd = (makeParents ? "mkdir -p " : "mkdir ") + FileUtil.quote(target.toString());
                if (Shell.runWithTimeout(true, 7000, cmd) == 0)
                    status = -1;
            } else if (makeParents) {
                // File.mkdir and File.mkdirs return false when the directory already exists, so an
                // existing target takes the -3 path and reports error 1925.
                if (target.mkdirs())
                    status = -1;
            } else if (target.mkdir())
                status = -1;

            if (status == -3)
                reportError(1925, new Object[]{target.toString()});
        }

        return status;
    }
}
