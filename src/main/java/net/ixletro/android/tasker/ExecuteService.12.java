/*
 * Runs individual task actions (tethering, default SMS app, audio recording, calendar events,
 * lights, display mode, typed text, Wi-Fi control, car mode, audio routing, settings screens and
 * messages) and tracks the waits that hold tasks at a blocking action. Most action helpers start
 * from -3 and switch to -1 only when the change was made or was already in place, so callers get a
 * uniform result. State shared across calls is split between static fields (media players, the
 * single recorder, active groups and ids) and per-service collections (tasks, groupTasks,
 * expiryMap, waitingKeys, jsiInstances). Each of these is guarded by its own monitor:
 * recorderLock, the players map, tasks, waitingKeys, jsiInstances or stopLock. stillWaiting is the
 * single place that decides, key by key, whether a wait has expired or finished and must be
 * dropped.
 */
package net.ixletro.android.tasker;

import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    private static Object lock = new Object();

    static File tempFile;
    private static volatile Bitmap    cachedBitmap = null;

    private static volatile boolean   busy = false;
    private static Object stateLock = new Object();
    private static Pattern            pattern = null;

    private static Object queueLock = new Object();
    /**
     * Guarded by synchronizing on the set itself, as clearActiveIds does.
     */
    private static volatile Set       activeIds = new HashSet();
    private Handler                   handler2;
    /**
     * getActiveGroupsString synchronizes on this set while reading it, so writers need the same
     * monitor.
     */
    private static Set                activeGroups = new HashSet();

    /**
     * Keys hold two parts joined by a newline; stopPlayersByKey splits them and can match on
     * either part. All reads and removals lock the map itself.
     */
    static volatile HashMap players  = new HashMap();
    static volatile MediaPlayer       mediaPlayer = null;
    /**
     * Created once and reused; recordAudio only touches it while holding recorderLock, and resets
     * it rather than replacing it on later recordings.
     */
    private static MediaRecorder      recorder = null;
    private static Object recorderLock = new Object();
    /**
     * Serializes stopSelfResult calls made through stopSelfSafely.
     */
    static final Object               stopLock = new Object();

    private TextToSpeech              tts = null;
    /**
     * Compared with the clock in stillWaiting; speech is treated as finished only after more than
     * 5000 ms have passed since this time.
     */
    private long lastTime = -1;
    private boolean active3 = false;

    Location lastLocation = null;

    /**
     * Also serves as the monitor for reads and changes of groupTasks in stopJsi and
     * stopLongPausedTasks.
     */
    List     tasks          = new ArrayList();
    /**
     * Maps a wait key to the Task blocked on it; looked up for plugin, JSI and shell keys when
     * their wait ends.
     */
    Map      groupTasks     = new HashMap();
    // map of wait key to expiry time
    private Map      expiryMap     = new HashMap();

    /**
     * Keys of waits still pending. stillWaiting synchronizes on this set and reports whether a key
     * is still present once its checks finish.
     */
    volatile Set      waitingKeys   = new HashSet();
    
    /**
     * Session id (boxed Integer) to JsInterpreter; entries are removed only in stopJsi, under this
     * map's lock.
     */
    HashMap jsiInstances = new HashMap();

    /**
     * Tethering counts as on if any tethered interface matches the regex; toggleState turns the
     * current state and setting into the target. The result is -1 when the target was already
     * reached or the tether or untether call succeeded, and -3 when unsupported, when no regex
     * exists, when the call fails, or when turning on is asked but nothing tetherable matches.
     * Example: not tethering, setting asks for on, no tetherable interface matches: warning
     * logged, -3 returned, nothing attempted.
     */
    private int setTethering(String actionName, int setting)
    {
        int rc = -3;

        if (TetherHelper.isSupported(this))
        {
            String pattern = TetherHelper.getTetherRegex(this);

            if (pattern == null)
                TaskerLog.warn("E", actionName + ": no regexs");
            else
            {
                boolean isTethering = Util.indexOfMatch(pattern, TetherHelper.getTetheredIfaces(this)) != -1;

                String[] tetherables = TetherHelper.getTetherableIfaces(this);

                for (String s : tetherables)
                    TaskerLog.debug("E", "tetherable: " + s);

                boolean canTether = Util.indexOfMatch(pattern, tetherables) != -1;

                final boolean nowTether = toggleState(isTethering, setting);

                TaskerLog.debug("E", actionName + ": " + isTethering + " -> " + nowTether);

                // Only turning on needs a matching tetherable interface; turning off just
                // untethers whatever matches the regex.
                if (nowTether && !canTether)
                    TaskerLog.warn("E", actionName + ":  regex: " + pattern + " not tetherable ATM");
                else
                {
                    if (isTethering != nowTether)
                    {
                        boolean done = false;

                        if (nowTether)
                        {
                            TaskerLog.debug("E", "try tether " + pattern);
                            done = TetherHelper.tether(this, pattern);
                        }
                        else
                        {
                            TaskerLog.debug("E", "try untether " + pattern);
                            done = TetherHelper.untether(this, pattern);
                        }

                        if (done)
                            rc = -1;
                    }
                    else
                        rc = -1;

                }
            }
        }
        else
            TaskerLog.debug("E", actionName + ": not supported");

        return rc;
    }

    /**
     * The package from argument 0 must be one of the installed SMS apps, or -3 is returned with no
     * intent sent. If it is already the default, -1 is returned with no prompt; otherwise the
     * ACTION_CHANGE_DEFAULT intent with a "package" extra is started, and -1 depends on
     * startIntentWithFlags reporting success.
     */
    private int setDefaultSmsApp(String label, TaskAction action)
    {
        int rc = -3;
        final List pp = PackageUtils.getSmsAppPackages(getPackageManager());
        String packageName = action.getPackageArg(0).getPackageName();

        if (Util.indexOf((Object) packageName, pp) == -1)
            TaskerLog.warn("E", "actionName: " + packageName + ": not a valid SMS app");
        else if (SmsUtils.supportsDefaultApp() && packageName.equals(SmsUtils.getDefaultApp(this)))
        {
            TaskerLog.debug("E", label + ": " + packageName + " is already default");
            rc = -1;
        }
        else
        {
            Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
            intent.putExtra("package", packageName);
            if (startIntentWithFlags(intent, true))
                rc = -1;
        }

        return rc;
    }

    /**
     * Builds the output path, then configures the shared recorder under recorderLock and starts
     * it. A null destination file or an invalid size argument returns -3 before the recorder is
     * touched.
     */
    private int recordAudio(String label, TaskAction action, Bundle extras)
    {
        int rc = -3;

        String origPath = evalArg(action, 0, extras);

        // Parameter 4 indexes the parallel extension and output-format arrays, so both always
        // agree; parameter 3 indexes the encoder array.
        final int finalFormat = getIntParam(action, 4);
        String ext = ActionDefs.recordFileExtensions[finalFormat];
        final int outputFormat = ActionDefs.recordOutputFormats[finalFormat];

        final int encoder = ActionDefs.recordAudioEncoders[getIntParam(action, 3)];

        String path = origPath;

        // Only the first listed extension found at the end is removed before the chosen one is
        // added, so a path x.E1 recorded with extension E2 becomes x.E2, not x.E1.E2.
        for (int i = 0; i < ActionDefs.recordFileExtensions.length; i++)
        {
            if (path.endsWith("." + ActionDefs.recordFileExtensions[i]))
            {
                path = path.substring(0, path.length() - ActionDefs.recordFileExtensions[i].length() - 1);
                break;
            }
        }

        path += "." + ext;

        File dest = getFile(path, label, false, true, false);

        final int maxFileSizeK = evaluateIntArg(action, 2, extras);

        // Integer.MAX_VALUE from evaluateIntArg is taken as an invalid size argument and stops the
        // recording.
        final boolean invalid = maxFileSizeK == 2147483647;

        if (dest != null && !invalid)
        {
            TaskerLog.debug("E", "record sync");

            // A recorder left from an earlier recording is reset and reused; the listener is set
            // only when a new one is created, so every recorder reports errors to onError.
            synchronized (recorderLock)
            {
                if (recorder != null)
                    resetRecorder(false);
                else
                {
                    recorder = new MediaRecorder();

                    if (recorder == null)
                        reportMessage(214, new Object[0]);
                    else
                        recorder.setOnErrorListener(this);
                }

                if (recorder != null)
                {
                    try
                    {
                        recorder.setAudioSource(action.getIntArg(1).getValue());
                        recorder.setOutputFormat(outputFormat);
                        recorder.setAudioEncoder(encoder);

                        // The limit is in kilobytes and only positive values set it. Multiplying
                        // as long keeps large values exact: 3000000 K gives 3072000000 bytes,
                        // which would overflow an int.
                        if (maxFileSizeK > 0)
                            recorder.setMaxFileSize(((long) maxFileSizeK) * 1024);

                        recorder.setOutputFile(dest.toString());

                        // MediaRecorder needs source, format, encoder and output set before
                        // prepare, and prepare before start; a different order throws and lands in
                        // the outer catch.
                        recorder.prepare();

                        // A failed start is reported with the action label, while setup exceptions
                        // above are only logged; both paths leave rc at -3 and trigger the message
                        // below.
                        try
                        {
                            recorder.start();
                            rc = 1;
                        }
                        catch (RuntimeException e)
                        {
                            reportError(1553, new Object[] {label});
                        }
                    }
                    catch (Exception e)
                    {
                        TaskerLog.error("E", label + ": " + e.toString());
                    }

                    if (rc != 1)
                    {
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        reportMessage(1068, new Object[0]);
                    }
                }

                // Once the recorder section has run, -1 is returned in every case; the outcome of
                // start is conveyed only by the reports above.
                rc = -1;
            }
        }

        return rc;
    }

    /**
     * Argument 0 is "start/length" in minutes relative to now, or only a start. Example: "30/60"
     * gives an event 1800 s from now lasting 3600 s; "15" gives 900 s from now lasting one minute;
     * empty gives now for one minute. Input that does not parse, such as "a/b" or "1/2/3", logs a
     * warning and returns -3.
     */
    private int insertCalendarEvent(TaskAction action, Bundle extras)
    {
        int rc = -3;

        String startLength = evalArg(action, 0, extras);

        Integer startMins = null;
        Integer lengthMins = null;

        if (TextUtils.isEmpty(startLength))
        {
            // now for 1 min
            startMins = lengthMins = 0;
        }
        else
        {
            String a[] = null;

            // Splits on a literal slash; anything but exactly two parts leaves both values null
            // and fails below.
            if (startLength.contains("/"))
            {
                a = startLength.split(Pattern.quote("/"));

                if (a.length == 2)
                {
                    startMins = Util.toInteger(a[0].trim());
                    lengthMins = Util.toInteger(a[1].trim());
                }
            }
            else
            {
                // else no length specified, use whole current min
                startMins = Util.toInteger(startLength);
                lengthMins = 0;
            }
        }

        if (startMins == null || lengthMins == null)
            TaskerLog.warn("E", "calendar Insert: bad start: " + startLength);
        else
        {
            // A zero length from any input form becomes one minute, so no event is created with
            // zero duration.
            if (lengthMins == 0)
                lengthMins = 1;

            // Start is in whole seconds since the epoch, and the length passed below is in seconds
            // too.
            long start = System.currentTimeMillis() / 1000;

            start += startMins * 60L;

            String title = evalArg(action, 2, extras);

            // Title is kept in its own variable because the failure message below reports it.
            boolean ok = CalendarUtils.insertEvent(
              getContentResolver(),
              start,
              lengthMins * 60L,
              evalArg(action, 1, extras),
              title,
              evalArg(action, 3, extras),
              evalArg(action, 4, extras),
              isSlotActive(action, 5),
              isSlotActive(action, 6));

            if (ok)
                rc = -1;
            else
            {
                rc = -3;
                reportMessage(830, new Object[] {title});
            }

        }

        return rc;
    }

    /**
     * Only names Lights recognises are set; the result is -1 then, otherwise -3 with a warning.
     */
    private static int setLight(String lightName, int targetState)
    {
        int rc = -3;

        if (Lights.isKnown(lightName))
        {
            Lights.set(lightName, targetState);
            rc = -1;
        }
        else
            TaskerLog.warn("E", "unknown light or bad configuration: " + lightName);

        return rc;
    }

    /**
     * The parameter index is mapped to a mode value before use; the result is -1 only when setMode
     * reports success, and -3 without the needed OS support.
     */
    private int setDisplayMode(String label, TaskAction action)
    {
        int rc = -3;

        if (SystemModeControl.isSupported())
        {
            int mode = ActionDefs.toModeValue(getIntParam(action, 0));
            TaskerLog.debug("E", "cur mode: " + SystemModeControl.getModeName(SystemModeControl.getMode()) + " wanted: " + SystemModeControl.getModeName(mode));
            if (SystemModeControl.setMode(mode))
                rc = -1;
        }
        else
            TaskerLog.warn("E", label + ": don't have needed OS features");

        return rc;
    }

    /**
     * Each key must contain a newline when parseEnd is true, since the part after it is compared.
     * Example: key "a\nb" matches createKey "a" when parseEnd is false and "b" when it is true.
     * Matching keys are collected first and removed afterwards, because removing while iterating
     * the entry set would throw ConcurrentModificationException.
     */
    private static void stopPlayersByKey(String createKey, boolean parseEnd)
    {
        synchronized (players)
        {
            List<String> dead = new ArrayList<String>();

            Set<Map.Entry<String, MediaPlayer>> entries = players.entrySet();

            for (Map.Entry<String, MediaPlayer> entry : entries)
            {
                String key = entry.getKey();

                String pair[] = key.split("\n");

                String compareS = parseEnd ? pair[1] : pair[0];

                if (compareS.equals(createKey))
                    dead.add(key);
            }

            // Each player is removed and released under the map lock, so no other caller can fetch
            // it between the two steps.
            for (String k : dead)
                releasePlayer((MediaPlayer) players.remove(k));
        }
    }

    /**
     * Turns text into shell commands: whole words that match at the current position go out as one
     * "input text" command, and every other character, such as whitespace, as one "input
     * keyevent". Example: "hi there" gives input text 'hi', a keyevent for the space, then input
     * text 'there'. A repeat of 0 means once; Integer.MAX_VALUE returns -3 with nothing run, and
     * so does empty text.
     */
    private static int typeText(String text, int repeat)
    {
        int rc = -3;

        if (text.length() == 0)
            TaskerLog.warn("E", "doType: empty string");
        else if (repeat != 2147483647)
        {
            if (repeat == 0)
                repeat = 1;

            rc = -1;

            // Loads the virtual keyboard map (-1 is KeyCharacterMap.VIRTUAL_KEYBOARD) to turn
            // characters into key codes.
            KeyCharacterMap keyMap = KeyCharacterMap.load(-1);

            List<String> cmds = new ArrayList<String>();

            for (int rep = 0; rep < repeat; rep++)
            {
                String[] words = text.split("\\s+");

                boolean haveWords = !Util.isEmptyArray(words);

                int wordIndex = 0;

                int textIndex = 0;
                while (textIndex < text.length())
                {
                    String word = null; // word at or after textIndex, if we care
                    int wordLength = -1;

                    if (haveWords && wordIndex < words.length)
                    {
                        // text should have at least another word to match

                        word = words[wordIndex];

                        wordLength = word.length();
                    }

                    // Only the next expected word is tried at the current position; on a mismatch
                    // a single character is consumed and the word is tried again at the next
                    // position.
                    boolean textWordMatch = word == null ? false : text.substring(textIndex, textIndex + wordLength).equals(word);

                    if (textWordMatch)
                    {
                        cmds.add("input text " + quoteForShell(word));

                        textIndex += wordLength;
                        wordIndex++;
                    }
                    else
                    {
                        final char c = text.charAt(textIndex++);

                        KeyEvent[] kevs = keyMap.getEvents(new char[]
                        { c });

                        if (Util.isEmptyArray(kevs))
                        {
                            TaskerLog.warn("E", "no key events for character " + c);
                            rc = -3;
                            break;
                        }

                        // Only the key code of the first returned event is sent for a character.
                        cmds.add("input keyevent " + kevs[0].getKeyCode());
                    }
                }
            }

            // now run the collected commands

            if (rc == -1)
            {
                // Commands run only when every character produced key events; each gets an 8000 ms
                // timeout, and the first nonzero result stops the rest and gives -3.
                for (String s : cmds)
                {
                    if (ShellRunner.run(true, 8000L, s) != 0)
                    {
                        rc = -3;
                        break;
                    }
                }

            }
        }

        return rc;
    }

    /**
     * Wraps the string in single quotes and rewrites each embedded quote as close-quote, escaped
     * quote, reopen. Example: it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String s)
    {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Asks WifiManager to reconnect (code 2), disconnect (code 0) or reassociate (code 1), and
     * only when the connection state makes it worthwhile or argument 1 forces it. A skipped call
     * and an unknown code both count as success. Example: code 0, not connected, not forced: no
     * call, -1 returned. A failed call gives -3 and, when argument 2 is set, a message.
     */
    private int controlWifi(String actionName, TaskAction action)
    {
        int rc = -3;

        WifiManager wMgr = (WifiManager) SystemServiceUtils.get(this, "wifi", "E", "exewnc");

        if (wMgr == null)
            TaskerLog.error("E", Strings.format(this, 975, new Object[0]));
        else
        {
            final int code = action.getIntArg(0).getValue();
            final boolean launchCfg = action.getNumberArg(2).isTrue();

            // 3 is WifiManager.WIFI_STATE_ENABLED; with Wi-Fi in any other state nothing is done
            // and -1 is returned.
            if (wMgr.getWifiState() != 3)
            {
                TaskerLog.debug("E", "wifi net: wifi disabled");
                rc = -1;
            }
            else
            {
                final boolean connected = Util.haveNetwork(this, 1);
                final boolean force = action.getNumberArg(1).isTrue();

                TaskerLog.debug("E", "wifi ctrl: code" + code + " have wifi net: " + connected + " force: " + force + " flash " + launchCfg);

                boolean ok = false;

                // Reassociate acts when not connected, while reconnect and disconnect act when
                // connected.
                switch (code)
                {
                    case 2:
                    {
                        if (force || connected)
                        {
                            TaskerLog.debug("E", "wifi net: reconnect");
                            ok = wMgr.reconnect();
                        }
                        else
                            ok = true;
                        break;
                    }

                    case 0:
                    {
                        if (force || connected)
                        {
                            TaskerLog.debug("E", "wifi net: disconnect");
                            ok = wMgr.disconnect();
                        }
                        else
                            ok = true;
                        break;
                    }
                    case 1:
                    {
                        if (force || !connected)
                        {
                            TaskerLog.debug("E", "wifi net: reassociate");
                            ok = wMgr.reassociate();
                        }
                        else
                            ok = true;
                        break;
                    }
                    default:
                    {
                        TaskerLog.error("E", "bad control code " + code);
                        ok = true;
                        break;
                    }
                }

                if (ok)
                    rc = -1;
                else
                {
                    rc = -3;
                    if (launchCfg)
                        reportMessage(1532, new Object[] {actionName});
                }
            }
        }

        return rc;
    }

    /**
     * Every name is enclosed by commas, so a search for "," + name + "," matches whole names only.
     * Example: groups a and b give ",a,b," in set iteration order; an empty set gives "".
     */
    public static String getActiveGroupsString()
    {
        StringBuilder b = new StringBuilder();

        synchronized (activeGroups)
        {
            if (activeGroups.size() > 0)
                b.append(",");

            for (Iterator i = activeGroups.iterator(); i.hasNext(); )
                b.append((String) i.next()).append(",");
        }

        return b.toString();
    }

    /**
     * Reads the text of string argument argIndex and replaces variables in it using the given
     * bundle.
     */
    private String evalArg(TaskAction action, int argIndex, Bundle varBundle)
    {
        return Variables.replace(this, action.getStringArg(argIndex).getText(), varBundle);
    }

    public static void clearActiveIds()
    {
        synchronized (activeIds)
        {
            activeIds.clear();
        }
    }

    /**
     * 3 is UiModeManager.UI_MODE_TYPE_CAR; toggleState turns that and the setting into the target
     * state. fromService passes flag 1 to whichever call is made, otherwise 0.
     */
    private void setCarMode(int setting, boolean fromService)
    {
        UiModeManager mgr = (UiModeManager) SystemServiceUtils.get(this, "uimode", "E", "dcm");

        final int curMode = mgr.getCurrentModeType();
        final boolean isOn = curMode == 3;
        final boolean toState = toggleState(isOn, setting);

        TaskerLog.debug("E", "car: cur: " + curMode + " curBool: " + isOn + " set: " + setting + " newbool: " + toState);

        if (toState)
            mgr.enableCarMode(fromService ? 1 : 0);
        else
            mgr.disableCarMode(fromService ? 1 : 0);
    }

    /**
     * Only keys with an expiry entry are handled.
     */
    private void removeWait(String waitKey)
    {
        if (expiryMap.containsKey(waitKey))
        {
            TaskerLog.debug("E", "removeWait: " + waitKey);

            waitingKeys.remove(waitKey);

            // The expiry entry of "Fix Group" is kept, so only its waitingKeys entry is removed.
            if (!waitKey.equals("Fix Group"))
                expiryMap.remove(waitKey);
        }
    }

    /**
     * Locks jsiInstances and then tasks, in that order. The interpreter is stopped first, then the
     * task waiting on this session is marked with an error if needed and its wait dropped. A
     * missing interpreter is warned about only for a normal stop.
     */
    private void stopJsi(int sessionId, boolean isError)
    {
        synchronized (jsiInstances)
        {
            TaskerLog.debug("E", "stop JSI " + sessionId + " error: " + isError);

            JsInterpreter jsi = (JsInterpreter) jsiInstances.get(sessionId);
            if (jsi == null)
            {
                if (!isError)
                    TaskerLog.warn("E", "stopJSI: " + sessionId + ": null");
            }
            else
                jsi._stop();

            String key = ActionDefs.getJsiWaitKey(sessionId);

            // The action index is read before dropWaitTask and the status is written to that saved
            // index afterwards, so it lands on the action that was waiting.
            int actionIndex = -1;
            synchronized (tasks)
            {
                Task task = (Task) groupTasks.get(key);

                if (task != null)
                {
                    actionIndex = task.getActionIndex();

                    if (isError)
                        task.setError(isError);
                }

                dropWaitTask(key);
                if (task != null)
                    task.setActionStatus(actionIndex, isError ? ActionStatus.Err : ActionStatus.OK);
            }

            // Boxed to match the Integer keys; stopJsi is the only place entries are removed.
            jsiInstances.remove(Integer.valueOf(sessionId));

            TaskerLog.debug("E", "stopJSI " + sessionId + " done");
        }
    }

    /**
     * Action code 111 takes the MMS path: text comes from argument 2, with a subject from argument
     * 1 and an optional attachment from argument 3; otherwise text is argument 1.
     */
    private void sendMessage(String actionName, TaskAction action, Bundle varBundle)
    {
        boolean isMMS = action.getCode() == 111;
        boolean useSendTo = Util.getSdkVersion() >= 19;
        String address = evalArg(action, 0, varBundle);
        String text = isMMS ? evalArg(action, 2, varBundle) : evalArg(action, 1, varBundle);

        Intent messageIntent = null;

        // From API 19, an empty address builds an ACTION_SEND share aimed at the default SMS app
        // when one is known. A non-empty address builds ACTION_SENDTO with an smsto: URI, and the
        // text is not added there.
        if (useSendTo)
        {
            if (address.length() == 0)
            {
                messageIntent = new Intent(Intent.ACTION_SEND);

                if (!TextUtils.isEmpty(text))
                {
                    messageIntent.putExtra(Intent.EXTRA_TEXT, text);
                    messageIntent.setType("text/plain");
                }

                String type = null;
                if (isMMS)
                {
                    String fileName = evalArg(action, 3, varBundle);

                    if (fileName.length() > 0)
                        type = attachFile(messageIntent, actionName, fileName);
                }

                // A content type from attachFile replaces the earlier text/plain type; with no
                // attachment the type stays as set above.
                if (type != null)
                    messageIntent.setType(type);

                if (SmsUtils.supportsDefaultApp())
                {
                    String defaultApp = SmsUtils.getDefaultApp(this);
                    if (defaultApp != null)
                        messageIntent.setPackage(defaultApp);
                }
            }
            else
            {
                messageIntent = new Intent(Intent.ACTION_SENDTO);

                // The address is encoded so that spaces and symbols stay inside the URI.
                messageIntent.setData(Uri.parse("smsto:" + Uri.encode(address)));
            }

            if (isMMS)
            {
                String subject = evalArg(action, 1, varBundle);

                if (!TextUtils.isEmpty(subject))
                    messageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            } 

        }
        else
        {
            messageIntent = new Intent(isMMS ? Intent.ACTION_SEND : Intent.ACTION_VIEW);

            messageIntent.putExtra("address", address);
            messageIntent.putExtra("sms_body", text);
            messageIntent.putExtra("exit_on_sent", true);

            if (isMMS)
            {
                String subject = evalArg(action, 1, varBundle);

                if (!TextUtils.isEmpty(subject))
                    messageIntent.putExtra("subject", subject);

                String fileName = evalArg(action, 3, varBundle);

                // Before API 19 a failed attachment drops the whole message, so nothing is
                // started.
                if (fileName.length() > 0 && attachFile(messageIntent, actionName, fileName) == null)
                    messageIntent = null;
            }
            else
                messageIntent.setType("vnd.android-dir/mms-sms");
        }

        if (messageIntent != null)
            startIntentWithFlags(messageIntent, false);
    }

    // stops tasks that have been paused for more than ten minutes
    static void stopLongPausedTasks(ExecuteService service)
    {
        // Ids are gathered during the scan and tasks are stopped only after it ends, so stopTask
        // never runs while the list is being iterated; both steps run under the tasks lock.
        synchronized (service.tasks)
        {
            List<Integer> ids = null;

            for (Task task : (List<Task>) service.tasks)
            {
                if (task.isPaused() && task.getPausedMillis() > 600000L)
                {
                    if (ids == null)
                        ids = new LinkedList<Integer>();

                    TaskerLog.debug("E", "task" + task.getName() + ", paused > 600000");
                    ids.add(Integer.valueOf(task.getId()));
                }
            }

            if (!Util.isEmpty((Collection) ids))
            {
                for (Integer id : ids)
                    service.stopTask(id.intValue(), true, false);
            }
        }
    }

    /**
     * Argument 0 is evaluated with variables from the bundle and the result is handed to
     * MonitorService as a command.
     */
    private void startMonitor(TaskAction action, Bundle varBundle)
    {
        MonitorService.handleCommand(this, action.getArg(0).evaluate(this, varBundle).getResult());
    }

    /**
     * stopSelfResult stops the service only if startId is the most recent start; the false result
     * is passed back so callers can tell.
     */
    private boolean stopSelfSafely(int startId)
    {
        boolean stopResult = false;

        synchronized (stopLock)
        {
            stopResult = stopSelfResult(startId);
        }

        return stopResult;
    }
    
    /**
     * Runs in two phases under the waitingKeys lock. First, an expired key is dropped and its kind
     * is cleaned up: the proxy is cleared, a voice timeout is raised, plugin and JSI tasks are
     * marked with errors, or the scene is destroyed. Second, a completion check per kind may drop
     * the key early. The result is true while the key is still in waitingKeys. Example: an expired
     * Menu key is dropped and the Menu scene destroyed, so false is returned.
     */
    private boolean stillWaiting(String waitKey)
    {
        TaskerLog.debug("E", "stillWaiting: test " + waitKey);
      
        boolean fullStop = false;

        synchronized (waitingKeys)
        {
            if (waitingKeys.contains(waitKey))
            {
                Long expiryTime = (Long) expiryMap.get(waitKey);

                long curTime = System.currentTimeMillis();

                // Expiry is checked only for keys still waiting.
                if (curTime > expiryTime.longValue())
                {
                    TaskerLog.debug("E", "wait timeout type " + waitKey);
                    dropWaitTask(waitKey);

                    if (waitKey.equals("Proxy Group"))
                        setProxyActive(false, "stillWaiting");
                    else if (waitKey.equals("Voice Group"))
                        Variables.onVoiceTimeout(this, 90);
                    else if (ActionDefs.isPluginWaitKey(waitKey))
                    {
                        TaskerLog.debug("E", "plugin timeout, key " + waitKey);
                        Task task = (Task) groupTasks.get(waitKey);
                        if (task != null)
                        {
                            TaskAction action = task.getCurrentAction();

                            if (action.errorsOnTimeout())
                                task.setError(true);
                        }
                    }
                    else if (waitKey.startsWith("JSI"))
                    {
                        // "JSI" is three characters, so "JSI12" gives session 12; the interpreter
                        // is asked to stop by message 1 through handler2.
                        int sessionId = Integer.parseInt(waitKey.substring(3));

                        TaskerLog.debug("E", "jsi timeout, id " + sessionId);

                        Task task = (Task) groupTasks.get(waitKey);
                        task.setError(true);

                        // ask the interpreter to stop
                        JsInterpreter.sendMessageWithID(handler2, 1, sessionId);
                    }
                    else if (waitKey.equals(ActionDefs.getMenuWaitKey()))
                        destroyScene("Menu");
                    else if (waitKey.equals(ActionDefs.getEnterKeyWaitKey()))
                        destroyScene("Enter Key");
                    else if (waitKey.equals(ActionDefs.getPopupWaitKey()))
                        destroyScene("Popup");
                    else if (waitKey.equals(ActionDefs.getHtmlPopupWaitKey()))
                        destroyScene("HTML Popup");
                    else if (waitKey.equals(ActionDefs.getVariableQueryWaitKey()))
                    {
                        Scene scene = SceneManager.getScene("Variable Query");
                        if (scene != null)
                            scene.resetElement("TextEdit1");

                        destroyScene("Variable Query");
                    }
                    else if (waitKey.equals(ActionDefs.getTaskButtonsWaitKey()))
                        destroyScene("Popup Task Buttons");
                }

                // The completion checks below run even when the key was just dropped for timeout.
                if (waitKey.equals("Proxy Group"))
                {
                    if (!isActive())
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals("Speech Group"))
                {
                    synchronized (queueLock)
                    {
                        // && binds tighter than ||: speech is finished when there is no TTS, or
                        // when more than 5000 ms have passed since lastTime and nothing is
                        // speaking. Example: lastTime 3 s ago and silent means still waiting.
                        if (tts == null || System.currentTimeMillis() - lastTime > 5000 && !tts.isSpeaking())
                            onSpeechCompleted("stillWaiting", null, false);
                    }
                }
                else if (waitKey.equals("Fix Group"))
                    checkFixFinished();
                else if (waitKey.equals(ActionDefs.getMenuWaitKey()))
                {
                    if (!SceneManager.exists("Menu"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionDefs.getPopupWaitKey()))
                {
                    if (!SceneManager.exists("Popup"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionDefs.getHtmlPopupWaitKey()))
                {
                    if (!SceneManager.exists("HTML Popup"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionDefs.getVariableQueryWaitKey()))
                {
                    if (!SceneManager.exists("Variable Query"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionDefs.getTaskButtonsWaitKey()))
                {
                    if (!SceneManager.exists("Popup Task Buttons"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionDefs.getEnterKeyWaitKey()))
                {
                    if (!SceneManager.exists("Enter Key"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.startsWith("Shell"))
                {
                    // "Shell" is five characters, so "Shell7" gives id 7; the task's shell result
                    // is handled before the wait is dropped.
                    int id = Integer.parseInt(waitKey.substring(5));

                    if (ShellRunner.isFinished(id))
                    {
                        Task task = (Task) groupTasks.get(waitKey);
                        handleRunShell(task);
                        dropWaitTask(waitKey);
                    }
                }
                else if (waitKey.startsWith("Scene Group "))
                {
                    String sceneName = waitKey.substring("Scene Group ".length());

                    if (!SceneManager.exists(sceneName))
                        dropWaitTask(waitKey);
                    else if (!SceneManager.isVisible(sceneName))
                    {
                        // A scene that exists but is hidden ends the wait only once it is more
                        // than 2000 ms old.
                        if (SceneManager.getAgeMillis(sceneName) > 2000)
                            dropWaitTask(waitKey);
                    }
                }
            }

            // Checked inside the lock so the result matches the set as this call left it.
            fullStop = !waitingKeys.contains(waitKey);
        }

        return !fullStop;
    }

    /**
     * Codes 296, 254 and 301 switch Bluetooth SCO, the speakerphone and the microphone mute. Any
     * other code controls vibration: 258 the notification setting, all others the ringer setting.
     * The current state is read as 0 or 1, resolveToggle computes the target, and a write happens
     * only when they differ. -1 is returned whenever the audio manager is available.
     */
    private int setAudioState(int code, int value)
    {
        int rc = -3;

        final AudioManager audioManager = (AudioManager) SystemServiceUtils.get(this, "audio", "E", "dbaa");

        if (audioManager == null)
        {
            reportError(719, new Object[0]);
            rc = -3;
        }
        else
        {
            int curState = 0;
            String vibeSetting = null;
            int vibeArg = -1;

            //
            // Bluetooth SCO, speakerphone, mic mute
            //

            if (code == 296)
                curState = audioManager.isBluetoothScoOn() ? 1 : 0;
            else if (code == 254)
                curState = audioManager.isSpeakerphoneOn() ? 1 : 0;
            else if (code == 301)
                curState = audioManager.isMicrophoneMute() ? 1 : 0;

            else
            {
                // vibe setting

                int setType = 1;

                if (code == 258)
                {
                    vibeSetting = "vibrate_when_notifying";
                    vibeArg = AudioManager.VIBRATE_TYPE_NOTIFICATION;
                }
                else
                {
                    vibeSetting = "vibrate_when_ringing";
                    vibeArg = AudioManager.VIBRATE_TYPE_RINGER;
                }

                // From API 16 the system setting is read directly, and only a stored 1 counts as
                // on. Older versions use VibrateSettingCompat, and curState stays 0 when it cannot
                // read.
                if (Util.getSdkVersion() >= 16)
                    curState = Util.getSystemInt(getContentResolver(), vibeSetting) == setType ? 1 : 0;
                else
                {
                    if (VibrateSettingCompat.canGet())
                        curState = VibrateSettingCompat.get(audioManager, vibeArg) == setType ? 1 : 0;
                    else
                        TaskerLog.warn("E", "no getVibrateSetting");
                }
            }

            // Example: SCO already on (1) with a target of 1 means no call is made at all.
            int newState = resolveToggle(curState, value);

            if (curState != newState)
            {
                if (code == 296)
                    audioManager.setBluetoothScoOn(newState == 1);
                else if (code == 254)
                    audioManager.setSpeakerphoneOn(newState == 1);
                else if (code == 301)
                    audioManager.setMicrophoneMute(newState == 1);
                else if (Util.getSdkVersion() >= 16)
                    setSettingInt(vibeSetting, newState == 1 ? 1 : 0);
                else
                {
                    if (VibrateSettingCompat.canSet())
                        VibrateSettingCompat.set(audioManager, vibeArg, newState == 1 ? 1 : 0);
                }
            }

            rc = -1;
        }

        return rc;
    }

    /**
     * Two battery screen names are resolved through ActionDefs.getSettingsIntent; any other name
     * is used as the intent action itself. The result is -1 only when the intent starts.
     */
    private int openSettings(String action)
    {
        // action name is equivalent to settings intent

        int rc = -3;

        Intent intent = null;

        if (action.equals("com.android.settings.BatteryInfo"))
            intent = ActionDefs.getSettingsIntent(action);
        else if (action.equals("com.android.settings.fuelgauge.PowerUsageSummary"))
            intent = ActionDefs.getSettingsIntent(action);
        else
            intent = new Intent(action);

        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (startIntentWithFlags(intent, true))
            rc = -1;

        return rc;
    }

    // error message utils

    private void showStopMessageFromRes(int sessionId, int msgId)
    {
        // Loads the string resource msgId and shows it for the session, passing false.
        showStopMessage(sessionId, Strings.get(this, msgId), false);
    }

}
