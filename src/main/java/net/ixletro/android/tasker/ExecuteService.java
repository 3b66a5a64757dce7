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

/*
 * Runs individual task actions inside a service. Each private method takes arguments the caller
 * has already evaluated, does one kind of work and returns a status code. The work covers running
 * a test and storing its result, switching Wi‑Fi, running a shell command, correcting JPEG
 * orientation, storing a preference, slicing, converting or placing variable values, and showing a
 * scene. Some methods start at -1 and drop to -3 on each failure path; others start at -3 and rise
 * to -1 only once their inputs pass every check. Results reach variables through runTaskEvent or
 * VariableStore, always with the task's local variable Bundle, and the Wi‑Fi path reads the shared
 * timeToLeave flag before changing state.
 */

/*
 * Carries out single task actions for a long-running service: setting the shared image, archive
 * handling, text to speech, file reading, control flow and scene display. Each method reads its
 * arguments from the TaskAction by slot index and returns an int status. -1 is the normal path and
 * -3 follows a reported error or unusable input; -4, -5 and -6 or a target action index are
 * returned on the paths noted below. Speech setup shares the instance fields tts, exitCode and
 * timeToLeave, polling exitCode until initialisation reports. The for-loop position is kept in the
 * TaskAction, while the two static patterns are compiled once and then reused by every later loop
 * step.
 */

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

/*
 * Runs queued tasks on a background work thread and supplies the helpers their actions use.
 * handleNewTask checks an incoming Bundle, may reject it, builds a Task, adds it to the shared
 * tasks list and starts or wakes the WorkThread, which runs taskRunnerLoop. checkAndRunAction
 * handles each action's enabled flag, its block structure and its conditions before handing the
 * real work to runAction. The other helpers read delays, text, files and numbers from action
 * arguments, and killApp stops another app's processes. timeToLeave and stopLock are held while
 * the work thread is checked and replaced, so only one caller can replace it at a time.
 */

/*
 * Runs the actions of a task inside a long-lived service. executeAction takes one action with its
 * task, position and bundle, and dispatches on the action's numeric code to a handler. It returns
 * an ActionResult holding a result code: -1 for success, -3 for failure, -2 when a substitute
 * action has been attached, and -5 on one screen-timeout path. Any exception thrown inside the
 * dispatch is caught and turned into -3. Audio, speech and recording work is serialised through
 * static lock objects, so every instance of the service shares them. After each dispatch the code
 * and time of that action are recorded on the instance.
 */

/*
 * Runs queued tasks in a background service. The static entry points build an intent, take a wake
 * lock and start the service with it. handleStart then routes each arriving intent under the tasks
 * lock, to the wait-alarm, voice, plugin-result or task-extras handlers, and stops the service
 * once nothing is queued and no client is bound. Running tasks share the tasks list, while
 * outstanding waits live in waitingKeys with expiries in expiryMap, and results reach the work
 * thread through kickWorkThread. Helpers poll wifi and bluetooth states, read files line by line,
 * drive a shared static MediaPlayer under musicLock, notify ExecutionListeners and move through
 * if-blocks by scanning action codes with a depth counter.
 */

/*
 * Executes task actions from a background service: it launches proxy activities and waits on them,
 * starts intents, plays music files through one shared MediaPlayer, feeds files to the media
 * scanner, registers text-to-speech callbacks and plays a plain-text score on a MIDI output.
 * Static volatile fields and dedicated lock objects carry state between threads; for example,
 * startProxy raises the proxy-active flag and signalProxyExit later stores the proxy's result and
 * lowers it. Long-running loops sleep in short steps and check timeToLeave, so they end early once
 * the service is asked to stop. playScore first parses the whole score into per-channel beat
 * queues, then steps through them on a timer, turning notes on and off by deadline.
 */

/*
 * Runs single task actions for a service. Each helper reads its arguments from a TaskAction,
 * expands variables against the per-run extras Bundle, does one platform operation and returns an
 * int status for the caller. The operations are broadcasts, media scans, regex edits, reflective
 * calls, location requests, preference edits and map or app intents. Shared state includes the
 * tasks list, which doReturn walks under its own lock, and the static location listeners, which
 * startLocationFix registers only while none is held. Most helpers return -3 before any side
 * effect when an argument reader yields Integer.MAX_VALUE or a name evaluates to null.
 */

/*
 * Carries out the individual actions of a running task inside an Android service. These actions
 * toggle Bluetooth, the Wi-Fi access point and master sync, write system settings, edit the call
 * log, send SMS, drive media, the clipboard, a flashlight service and key events, and collect
 * shell, voice and plugin results. Static fields hold state shared across the service, such as
 * media players, the recorder and active groups, each guarded by its own lock object. Steps that
 * wait for a hardware state check timeToLeave afterwards so they can bail out early. Action
 * helpers mostly return -1 when they complete and -3 when they give up.
 */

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

/*
 * Carries out single task actions for a service that runs a queue of tasks. Each handler reads its
 * arguments from a TaskAction, evaluating text and integer slots against the task's variable
 * Bundle, and returns -1 on success or -3 on failure. An integer slot that fails to evaluate comes
 * back as Integer.MAX_VALUE, and every handler checks for it before acting. The image actions
 * share one static bitmap guarded by cacheLock: a load fills it, mode and transform actions
 * replace it, and save writes it out and may release it. Shutdown goes through joinWorkThread and
 * then exeThreadTidyUp, which stops the worker, logs the killed tasks and quits the looper.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.telephony.ITelephony;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Extends MyService and also implements MediaRecorder.OnErrorListener. Its static fields,
 * including the locks and the mediaRecorder, belong to the class, so state guarded by them is
 * shared by every instance. The instance fields hold per-service state such as the speech engine
 * and the last action that was run.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    /**
     * Written only by signalProxyExit under activeLock; volatile so that other threads read the
     * latest result without taking the lock.
     */
    volatile static ProxyState currentState = null;
    volatile static Bundle pendingExtras = null;

    /**
     * Both this and pendingTasks are reset to null together by clearCache().
     */
  /**
   * File the current pendingTasks list came from; loadScriptFile compares each resolved file with
   * it to tell a repeat request from a new one.
   */
    static File tempFile = null;
  /**
   * File list built by loadScriptFile; a repeat request compares counter with its size to decide
   * whether playback has reached the end.
   */
    private static List pendingTasks = null;

  /**
   * activeCount, counter, pendingTasks, running and paused are static playback state;
   * loadScriptFile sets them under musicLock whenever a new file list is loaded.
   */
    private static int activeCount = 0;
    private static boolean running = false, paused = false;
    private static int counter = 0;
    /**
     * Guards cachedBitmap and busy in releaseBitmap(); both must be read and changed under this
     * lock.
     */
    /**
     * Monitor used by hasCachedBitmap when reading cachedBitmap.
     */
    private static Object lock = new Object();
	// bitmap loaded by the image actions and edited in place
    private static volatile Bitmap cachedBitmap = null;
    /**
     * While true, releaseBitmap() drops the cached bitmap reference without recycling it.
     */
    private static volatile boolean busy = false;
    private static Object stateLock = new Object();
    private static Pattern pattern = null, altPattern = null;
  // last line number read, per file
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
    // network location listener
    private static LocationListener locationListener = null;
    /**
     * Static, so one registration is shared by every instance; a non-null value makes
     * startLocationFix refuse to register another listener for that provider.
     */
    private static LocationListener gpsListener = null;
   // true while a start request is on its way to the service
    private static Boolean startPending = new Boolean(false);
   /**
    * Strings added by addPendingTask while holding the set's own lock; adding a string already
    * present leaves the set unchanged.
    */
    /**
     * Guarded by synchronizing on the set itself, as clearActiveIds does.
     */
	/**
	 * Membership checks in isRunning synchronize on this set itself, so code that adds or removes
	 * names should lock the same object.
	 */
    private static volatile Set activeIds = new HashSet();
    // names of the enabled tasks, refreshed by refreshEnabledGroups()
    /**
     * getActiveGroupsString synchronizes on this set while reading it, so writers need the same
     * monitor.
     */
    private static Set activeGroups = new HashSet();

    /**
     * Next notification ID to hand out; -1 means not yet initialised, and showNotification seeds
     * it lazily from the largest stored ID value.
     */
    private static int nextNotificationId = -1;

    private static final int[] mediaKeyCodes = { 87, 85, 88, 85, 86, 85 };

    // music/sound ----

    /**
     * Keys hold two parts joined by a newline; stopPlayersByKey splits them and can match on
     * either part. All reads and removals lock the map itself.
     */
    static volatile HashMap players = new HashMap();

/**
 * volatile, so the null that stopMediaPlayer stores on release is seen by other threads.
 */
    static volatile MediaPlayer mediaPlayer = null;
	/**
	 * Package-visible monitor around stopping, releasing and seeking the music player (cases 449,
	 * 451 and 453), so those steps never interleave with each other.
	 */
/**
 * Guards the static playback state and mediaPlayer; loadScriptFile holds it for its whole body.
 */
    static Object musicLock = new Object();

    static Object mediaPlayerLock = new Object();

    /**
     * Created once and reused; recordAudio only touches it while holding recorderLock, and resets
     * it rather than replacing it on later recordings.
     */
    private static MediaRecorder recorder = null;
    private static Object recorderLock = new Object();

    private PendingIntent pendingSceneIntent = null;

	/**
	 * Held while the current WorkThread's state is read and the thread is joined or interrupted,
	 * so that this check is never interleaved with another.
	 */
    /**
     * Serializes stopSelfResult calls made through stopSelfSafely.
     */
    final static Object stopLock = new Object();
	/**
	 * Counter for execution IDs: each accepted task takes the current value and it is then
	 * incremented, so starting at 1 the first task gets 1, the next 2.
	 */
	int nextExecutionId = 1;
	// text to speech
	/**
	 * Speech engine for this instance. It may be null, so case 697 checks for null before asking
	 * whether it is speaking.
	 */
    private TextToSpeech tts = null;

	/**
	 * Set to the current time whenever a speak or synthesize call is accepted.
	 */
    /**
     * Compared with the clock in stillWaiting; speech is treated as finished only after more than
     * 5000 ms have passed since this time.
     */
    private long lastTime = -1;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
	/**
	 * Cleared to null when speech fails to start.
	 */
    private File speechFile = null;

    /**
     * Together with netFixActive, tells checkFixFinished() the fix is still in progress; the "Fix
     * Group" wait is only dropped once both are false.
     */
    private boolean gpsFixActive = false;
    /**
     * Set to true once startLocationFix registers the network listener.
     */
    private boolean netFixActive = false;
    /**
     * Guards proxyActive, the proxy-active flag, and is held while the proxy result fields are
     * written.
     */
    static Object activeLock = new Object();
    private static volatile boolean proxyActive = false;

    // non-statics

    /**
     * scriptHandler receives script messages with `what` 0 from runJavaScript, which dereferences
     * it unchecked, so it must be assigned before any script action runs.
     */
    private Handler handler = null, scriptHandler = null, uriHandler = null, playerHandler = null, speechHandler = null;
    boolean active = false;

    /**
     * Both are reset by startLocationFix before any listener is registered, so values from an
     * earlier fix request do not carry over.
     */
    Location lastLocation = null;
    // user preferences
    SharedPreferences prefs;
    volatile int status;
    int failureCount = 0;

    /**
     * Holds Task objects; getSceneIds() synchronizes on this list while copying ids out of it.
     */
	/**
	 * Treated as a list of Task objects by findMaxFlaggedPriority.
	 */
    /**
     * Queue of tasks; every read of it in this code synchronizes on the list itself.
     */
	/**
	 * Queue of accepted tasks; handleNewTask rejects a new task once its size reaches the "mqt"
	 * preference, which defaults to 10.
	 */
    /**
     * Tasks being run; every access shown synchronizes on the list itself, as handleStart and
     * addElapsedToTasks do.
     */
	/**
	 * Searched by removeRunningTask, which skips entries whose task has already ended.
	 */
    /**
     * Holds Task objects; doReturn synchronizes on this list and searches each entry's child ids
     * to find the parent of a returning task.
     */
    /**
     * Also serves as the monitor for reads and changes of groupTasks in stopJsi and
     * stopLongPausedTasks.
     */
    // list of outstanding tasks
    List tasks = new ArrayList();
    /**
     * waitFor compares this against the task it was called for, to detect that another task
     * started meanwhile.
     */
    /**
     * Start ID of the most recent start request, stored at the end of handleStart after the stop
     * check.
     */
    int lastStartId = 0;
    /**
     * Polled by waitForWimaxState() before each state read, so setting it ends that wait early.
     */
	/**
	 * Read by setWifiState just before each setWifiEnabled call; while it is true the radio is
	 * never switched on or off, though waits for an in-progress transition still happen.
	 */
	/**
	 * When true, the speak init wait stops early and the speech is skipped.
	 */
	/**
	 * Used as the monitor for starting the work thread; no new thread is started while it is true.
	 */
    /**
     * Set by handleStart once the queue is empty and stopStartIdWait agrees; the wifi, bluetooth
     * and tone wait loops poll it to give up early.
     */
	/**
	 * Polled by every wait loop in this class (music player creation, media scanner connection and
	 * scan, score playback), which stop early once it is true.
	 */
	/**
	 * Checked after each blocking wait so that long hardware transitions stop early once the
	 * service is told to leave.
	 */
	/**
	 * Set to true by joinWorkThread; exeThreadTidyUp reads it to decide whether waiting scenes
	 * must be destroyed.
	 */
    Boolean timeToLeave = false;

    /**
     * ExecutionListeners; each notify method iterates this list while holding its lock, so any
     * change made elsewhere should hold the same lock.
     */
    List listeners = new ArrayList();
    WorkThread workThread = null;

    /**
     * Maps a waiting key to its Task; getMaxWaitingPriority() looks up each entry of waitingKeys here.
     */
	/**
	 * Maps a wait name, such as "Voice Group" or a plugin name from ActionSpecs.pluginName, to the
	 * task blocked on that result; the result handlers look tasks up here.
	 */
    /**
     * Maps a wait key to the Task blocked on it; looked up for plugin, JSI and shell keys when
     * their wait ends.
     */
    Map groupTasks = new HashMap();

    /**
     * Wait-group name to deadline in epoch milliseconds; checkFixFinished() treats a missing entry
     * for "Fix Group" as already expired.
     */
    /**
     * Values are absolute expiry times in milliseconds; waitFor reads them only while
     * `waitingKeys` is non-empty.
     */
    // maps wait keys to their expiry times
    /**
     * startLocationFix stores a deadline here under WAIT_FIX_GROUP when it is asked to clear
     * existing waits.
     */
    // map of wait key to expiry time
    private Map expiryMap = new HashMap();
    /**
     * Keys currently waited on; addWaitType adds a key together with its expiry in expiryMap, and
     * handlePluginFinish locks this set while it records a plugin result.
     */
    /**
     * Keys of waits still pending. stillWaiting synchronizes on this set and reports whether a key
     * is still present once its checks finish.
     */
    volatile Set waitingKeys = new HashSet();

    /**
     * Together with actionStartTime, lets waitForPreviousScene() tell whether a code 48 or 49
     * action began less than 3 seconds ago.
     */
    private int currentActionCode = -1;
    private long actionStartTime = 0L;

    /**
     * Used as the monitor around building and sending script messages, so one script dispatch
     * completes before the next starts.
     */
    /**
     * Session id (boxed Integer) to JsInterpreter; entries are removed only in stopJsi, under this
     * map's lock.
     */
    HashMap jsiInstances = new HashMap();
	/**
	 * Runnable given to every new WorkThread that handleNewTask creates.
	 */
    private Runnable taskRunnerLoop = new TaskRunnerLoop(this);
    private static volatile boolean cachedFlag = false;
    private static Pattern cachedPattern = null;
	/**
	 * Polled by speak while waiting for TTS initialisation, with -34234 as the not-yet-reported
	 * marker; volatile so the polling loop sees writes made on other threads.
	 */
	volatile int exitCode;

	/**
	 * Built lazily on the first doFor call; altPattern matches a plain, optionally negative
	 * integer literal.
	 */
	private static Pattern primaryPattern = null;

    static File sharedFile;
    private static List sharedList;
    private static int sharedCount;
    private static boolean serviceFlag;
    private static boolean stateFlag;
    /**
     * Written and read across threads, hence volatile; `bitmapBusy` is the matching volatile busy
     * marker.
     */
    private static volatile Bitmap bitmap = null;
    private static volatile boolean bitmapBusy = false;
    private static Map sharedMap = new HashMap<> ();
    private static final int[] codeSequence = {87, 85, 88, 85, 86, 85};
    private int sequence = 1;
    private long timestamp = -1L;
    private File outputFile = null;
    private boolean instanceFlag = false;
    Boolean flagged = false;
    List secondaryList = new ArrayList<> ();

	static File currentFile;
	/**
	 * Monitor held while the speech engine is driven (cases 559/699) and while it is stopped (case
	 * 697), so a stop never runs during a speak call on another thread.
	 */
	private static Object speechLock = new Object();
	private static MediaRecorder mediaRecorder = null;
	/**
	 * Monitor taken around stopRecording in case 657.
	 */
	private static Object recordLock = new Object();
	private AudioManager.OnAudioFocusChangeListener focusChangeListener = null;
	private File recordFile = null;
	private boolean waiting = false;
	private boolean stopping = false;
	boolean started = false;
	TaskRunnerLoop runner = null;
	Map taskMap = new HashMap<>();
	private Map idMap = new HashMap<>();
	/**
	 * Holds -1 until the first dispatch completes. It is then set even when the dispatch threw,
	 * but not when executeAction returned early on the API-level check or the settings-group path.
	 */
	private int lastActionCode = -1;
	/**
	 * Wall-clock milliseconds at which lastActionCode was recorded, taken from
	 * System.currentTimeMillis at the end of executeAction.
	 */
	private long lastActionTime = 0L;
   

    
    private static final int[] codes = new int[] {
        0x57, 0x55, 0x58, 0x55, 0x56, 0x55
    };
	private static Object waitLock = new Object();
	private static Object locationLock = new Object();
    private static final String WAIT_FIX_GROUP = "Fix Group";
    private static volatile Bitmap sharedBitmap = null;
    private static volatile boolean sharedFlag = false;
    private static Pattern cachedAltPattern = null;

    private boolean engaged = false;

    volatile Set activeSet = new HashSet();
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

	static File storedFile;
	private static int storedCount;
	private static int storedIndex;

	// guards cachedBitmap, used by the image load, edit and save actions
	private static Object cacheLock = new Object();
	private static int lastId = -1;
	/**
	 * Group names the queue is waiting on; entries that start with "Scene Group " name a scene and
	 * are destroyed on exit.
	 */
	volatile Set waitingGroups = new HashSet<>();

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
        int typeCode = getIntParam(action, 0);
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

    static void clearCache()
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
            if (gpsFixActive || netFixActive) {
                if (!expiryMap.containsKey("Fix Group") || (System.currentTimeMillis() > ((Long) expiryMap.get("Fix Group")).longValue())) {
                    TaskerLog.logInfo("E", "fix timed out, force stop");
                    updateLocationListeners(true, true, true, true);
                }
            }

            // The flags are tested again after any forced stop, so if that stop cleared them the
            // same call can already report completion.
            if (!gpsFixActive && !netFixActive) {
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
    private int getMaxWaitingPriority()
    {
        int ret = Integer.MIN_VALUE;
        Iterator it = this.waitingKeys.iterator();
        while (it.hasNext()) {
            Task t = (Task) this.groupTasks.get(it.next());
            if ((t != null) && (!t.isHidden())) {
                int z = t.getPriority();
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
                if (t.hasName())
                    this.activeGroups.add(t.getName());
        }
        VariableStore.broadcastSetIndex(this, 76);
    }

    private SharedPreferences getGroupPrefs()
    {
        return getSharedPreferences(AppConfig.groupPrefsName, Context.MODE_PRIVATE);
    }

    private SharedPreferences getNotificationIdPrefs()
    {
        return getSharedPreferences(AppConfig.notificationIdPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Scans the notification ids for their largest value, starting from 0, so an empty store
     * or all-negative values return 0. Every stored value must be an Integer or the cast throws
     * ClassCastException.
     */
    private int getMaxNotificationId()
    {
        int ret = 0;
        Map map = getNotificationIdPrefs().getAll();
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
        if (MyDeviceAdminReceiver.isActive(this)) {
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
        // a single headset-hook key release is broadcast
        localIntent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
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
    void waitForPreviousScene()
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
                    boolean curVal = telephonyService.isRadioOn(getPackageName());
                    int onVal = action.getBoolArg(0).getValue();
                    on = resolveBooleanToggle(curVal, onVal);
                } catch (Exception e) {
                    TaskerLog.logInfo("E", taskName + ": couldn't get current value");
                    on = false;
                    keepGoing = false;
                    result = -3;
                }
            else if (code == 433) {
                boolean curVal = FileUtil.isDataEnabled(this, 0);
                int onVal = action.getBoolArg(0).getValue();
                on = resolveBooleanToggle(curVal, onVal);
                TaskerLog.logInfo("E", "cur data status: " + on);
            }

            if (keepGoing) {
                try {
                    int state = ((TelephonyManager) ServiceLocator.getService(this, "phone", "E", "dhp")).getCallState();

                    switch (code) {
                        case 733:
                            if (state != TelephonyManager.CALL_STATE_IDLE)
                                ((android.telecom.TelecomManager) getSystemService("telecom")).endCall();
                            else
                                TaskerLog.logInfo("E", taskName + ": not in call");
                            break;
                        case 734:
                        case 731:
                            // Silencing and answering only happen while ringing; in any other
                            // state the call is left alone and the result stays -1.
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                ((android.telecom.TelecomManager) getSystemService("telecom")).silenceRinger();
                                if (code == 731)
                                    ((android.telecom.TelecomManager) getSystemService("telecom")).acceptRingingCall();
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
                            boolean worked = on ? telephonyService.enableDataConnectivity(getPackageName()) : telephonyService.disableDataConnectivity(getPackageName());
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
        Intent barcodeIntent = makeWidgetIntent(action.getStrArg(0).getValue().replaceFirst(" / ", "/"));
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
                String expression = VariableStore.getVariableText(ctx, action.getStrArg(1).getValue(), true, sceneBundle);
                Double val = StringMatcher.evaluateExpression(expression, true);
                if (val != null)
                    value = FileUtil.formatNumber(val.doubleValue());
            } else
                value = getActionString(ctx, 1, action, sceneBundle);
        }

        if (value != null) {
            // Appending (boolean arg 3) only applies when the variable is already set: a current
            // "ab" with new value "c" becomes "abc", while an unset variable just gets "c".
            if ((action.getBoolArg(3).isOn()) && (VariableStore.isVarSet(ctx, name, sceneBundle))) {
                String curVal = VariableStore.getVarValueOrEmpty(ctx, name, sceneBundle);
                value = curVal + value;
            }
            VariableStore.storeVariable(ctx, name, value, toGlobal, sceneBundle, taskName);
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
            if (VariableStore.isVarSet(ctx, name, sb)) {
                curString = VariableStore.getVarValueOrEmpty(ctx, name, sb);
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
                    VariableStore.storeVariable(ctx, name, newValue, toGlobal, sb, "incdec");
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

        boolean available = !FileUtil.isEmptyCollection((Collection) getPackageManager().queryIntentActivities(VoiceProxy.createRecognizeIntent(), 0));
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
    private int setAlarmClock(String name, int uriType, String title, int streamType, int volType, String fullName)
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
        Scene scene = SceneManager.getScene(taskName);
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
                    if (scene.isVisible()) {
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
            VariableStore.storeVariable(this, varName, valueString, true, sceneBundle, "testScene");
        } else {
            VariableStore.clearVariable(this, varName, false, false, true, sceneBundle);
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
	
	/**
	 * Evaluates the first three action arguments up front, picks the test family by action code,
	 * and stores the outcome in the variable named by the third argument. A list result sets
	 * indexed variables, a single value sets the variable itself, and no value clears it and
	 * returns -3. When tr.flag is true nothing is stored and -1 is returned.
	 */
	private int runAction(String taskname, 
	                      int action,
	                      TaskAction ta,
			              Bundle taskVars) {
		
		int doneAction = -1;
		boolean reportErrors = ta.shouldReportErrors();
		int arg1int = getIntParam(ta, 0);
		String arg2Eval = evalArg(ta, 1, taskVars);
		String arg3Eval = evaluateActionText(this, ta, 2, taskVars);

        TestResult tr = null;

		switch (action) {

		case 341:
			tr = NetTests.evaluate(this, taskname, arg1int);
			break;

		case 342:
			tr = FileTests.evaluate(this, taskname, arg1int, arg2Eval, reportErrors);
			break;

		case 343:
			tr = MusicTests.evaluate(this, taskname, arg1int, arg2Eval, reportErrors);
			break;

		case 344: 
			tr = ConvenienceTests.evaluate(this, taskname, arg1int, arg2Eval, taskVars, arg3Eval);
			break;						   
			
		case 345: 
			tr = StringTests.evaluate(arg1int, arg2Eval);
			break;	
			
		case 346:
			tr = ContactTests.evaluate(this, arg1int, arg2Eval);
			break;
			
		case 347:
		    tr = TaskerTests.evaluate(this, arg1int, arg2Eval, taskVars);
		    break;
			
		case 348:
			tr = ContactTests.evaluate(this, arg1int, arg2Eval);
			break;	
			
		case 349:
			tr = UserTests.evaluate(this, arg1int);
			break;
		}  // switch

		if (!tr.flag) {
			if (tr.list != null) { // handling array returns
				
				// Old elements are removed first so a shorter result never leaves stale trailing
				// entries; for example, with name %res and list [a, b], %res1=a and %res2=b are
				// set and a previous %res3 is gone.
				VariableStore.removeVarsMatching(this, arg3Eval, taskVars);
				
				// Array positions are 1-based, so counting starts at 1 rather than 0.
				int count = 1;
				for (String element : (List<String>) tr.list)
					runTaskEvent(arg3Eval + String.valueOf(count++), element, taskVars, taskname);
			} else if (tr.value != null) {
				runTaskEvent(arg3Eval, tr.value, taskVars, taskname);
			} else {
				VariableStore.clearVariable(this, arg3Eval, false, false, false, taskVars);
				doneAction = -3;
			}
		}

		return doneAction;
	}
		
	/**
	 * Brings Wi‑Fi to the state that toggleState derives from the current state and stateop, but
	 * leaves it alone while the access point is enabling or enabled. Any in-progress transition is
	 * waited out before switching, so the radio ends in a settled state; only a null WifiManager
	 * or a failed enable gives -3.
	 */
	private int setWifiState(String taskname,
			                 int stateop,
			                 boolean considerTethering) {
		int doneAction = -1;
		
		WifiManager wm = (WifiManager)ServiceLocator.getSystemService(this, "wifi", "E", "doWifiStatus");
		if (wm == null) {
			TaskerLog.logError("E",ResourceUtil.getString(this, 975, new Object[0]));
			doneAction = -3;
		} else {
			// Settles twice, once before reading the AP state and again before reading the Wi‑Fi
			// state, so neither read catches a transition halfway through.
			waitForWifiSettle(taskname + ": preAP");

			// check if tethering is enabled.  if so, don't touch wifi state.
			TaskerLog.logInfo("E","check AP state");
			int apState;

			// Without tethering support or when tethering is ignored, apState 1 falls through the
			// enabling/enabled check below and the toggle always proceeds.
			if (considerTethering && CompatHelper.supportsWifi(this)) {
				apState = WifiUtil.getApState(wm);
			} else {
				// treated as AP disabled
				apState = 1;
			}

			TaskerLog.logInfo("E","AP state: " + apState);
			// 2: AP enabling, 3: AP enabled
			if (apState != 2 && apState != 3) {

				waitForWifiSettle(taskname + ": postAP");
				
				int state = wm.getWifiState();
				TaskerLog.logInfo("E","current state: " + state);

				// An unknown state or a silent supplicant is only logged; curval is then false for
				// UNKNOWN, so a request to enable still tries to turn Wi‑Fi on.
				if (state == WifiManager.WIFI_STATE_UNKNOWN) {	
					TaskerLog.logInfo("E",taskname + ": current wifi state unknown, continue anyway");
				} else if (state == WifiManager.WIFI_STATE_ENABLED && !wm.pingSupplicant()) {
					TaskerLog.logInfo("E","action wifi: wifi supplicant not responding, continuing anyway"); 
				}

				// ENABLING counts as on, so a request to enable while enabling just waits for
				// ENABLED instead of calling setWifiEnabled again.
				boolean curval = state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
				TaskerLog.logInfo("E","curval: " + state);

				boolean newval = resolveBooleanToggle(curval, stateop);
				TaskerLog.logInfo("E",taskname + ": cur: " + curval + " new: " + newval);

				// toggle wifi if necessary, always ensuring that we wind up in a stable state
				if (curval == newval) {
					if (newval)
						MonitorService.refreshState("E/doWifiStatus2");
				} else {
					if (newval) {
						if (state == WifiManager.WIFI_STATE_ENABLING) {
							waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
						} else {
							// A radio that is still disabling is waited out first, so the enable
							// call below is not made while a disable is in progress.
							if (state == WifiManager.WIFI_STATE_DISABLING) { 
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);						
							}

							if (timeToLeave) {
							    TaskerLog.logInfo("E",taskname + ": skipping, time to leave");
							} else {
								TaskerLog.logInfo("E",taskname + ": setWifiEnabled()");

								if (wm.setWifiEnabled(true)) {
									waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
								} else {
									doneAction = -3;
									TaskerLog.logWarn("E",taskname + ": enable failed");
								}
							}

						}
						MonitorService.refreshState("E/doWifiStatus1");
					} else {
						if (state == WifiManager.WIFI_STATE_DISABLING)
							waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
						else {
							// Mirrors the enable branch: a radio that is still enabling must
							// finish before it is disabled. A failed disable is only logged and
							// does not change the return code.
							if (state == WifiManager.WIFI_STATE_ENABLING) {
								waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
							}

							if (timeToLeave) {
							    TaskerLog.logInfo("E", taskname + ": skipping, time to leave");
							} else {
								if (wm.setWifiEnabled(false)) {
									waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
								} else
									TaskerLog.logWarn("E", "wifi disable failed");
							}
						}
					}
				}  
			} else
			    TaskerLog.logInfo("E", "skipping wifi enable, wifi tether enabl(ed|ing)");
		}
		return doneAction;
	}
	
	/**
	 * Clears the named output variables, checks the timeout and root access, then hands the
	 * command to Shell.run, passing taskname as the single command string. A null variable name,
	 * an Integer.MAX_VALUE timeout or missing root gives -3; otherwise -1 is returned without
	 * waiting for the shell result.
	 */
	private int runShell(String taskname,
			             int secsTimeout,
			             boolean root, 
			             String codevals,
						 String stdoutVar,
						 String stderrVar,
			             int stdoutFormat, 
			             boolean wantStdErr,
						 Bundle vars) {
		int doneAction = -1;
		
		if (codevals == null || stdoutVar == null || stderrVar == null) {
			doneAction = -3;
			TaskerLog.logWarn("E", "runShell: variable name error");
		} else {
			boolean wantResult = wantStdErr || codevals.length() > 0;
			boolean wantCode = stdoutVar.length() > 0;
			
			// Clearing before the run means a failed or timed-out command never leaves a previous
			// run's value behind.
			if (codevals.length() > 0)
				VariableStore.clearVariable(this, codevals, false, false, true, vars);
			if (wantCode)
				VariableStore.clearVariable(this, stdoutVar, false, false, true, vars);
				
			if (secsTimeout == Integer.MAX_VALUE)
				doneAction = -3;
			else {			
				if (root && !RootCheck.isRooted(this)) {
					doneAction = -3;
					TaskerLog.logWarn("E", "shell: no root");
				} else {
					// Seconds are multiplied by 1000 in long arithmetic to avoid int overflow,
					// then cast to int for Shell.run; a timeout of 0 becomes -1 and is passed
					// through unchanged.
					long timeoutTenths = secsTimeout * 1000L;
					// no timeout
					if (secsTimeout == 0)
						timeoutTenths = -1;
					Shell.run(this, stdoutFormat, root, (int)timeoutTenths, wantResult, wantCode, new String[]{taskname});
					dismissTask(ActionSpecs.shellName(stdoutFormat));
				}
			}
		}
		return doneAction;
	}
	
	// if a jpg file has a non-normal exif orientation, rotate or flip it accordingly
	private int applyExifOrientation(String taskname,
									 Uri uri,
									 Bundle vars) {
		// Only a path with a JPEG extension is examined; anything else returns -1 untouched.
		// Orientations other than the five handled, and an unreadable EXIF block, return -3.
		int doneAction = -1;
		String path = uri.getPath();
		TaskerLog.logInfo("E","check orientation for " + path);
		String suffix = FileUtil.getExtension(path,false);
		if (suffix.length() > 0) {
			if (BitmapUtils.isJpegSuffix(suffix)) {
				TaskerLog.logInfo("E","is jpg");

				ExifInterface exif=null;
				try {
					exif = new ExifInterface(path);
				} catch (IOException e) {
					TaskerLog.logException("E","applyExif", e);
					doneAction = -3;
				}
				
				if (exif != null) {
					int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
												   ExifInterface.ORIENTATION_NORMAL);
					
					if (ori != ExifInterface.ORIENTATION_NORMAL) {
						TaskerLog.logInfo("E","has non-normal ori " + ori);
						int rotateBy = -1;
						int rotateDir=0;
						int flip = -1;

						if (ori == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
							flip = 0;
						} else if (ori == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
							flip = 1;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
							rotateBy = 1;
							rotateDir = 0;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
							rotateBy = 3;
							rotateDir = 0;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
							rotateBy = 1;
							rotateDir = 1;
						} else {
							TaskerLog.logInfo("E","unhandled exif orientation " + ori);
							doneAction = -3;
						}

						// Rotation is applied through a synthetic action 191 with the direction in
						// argument 0 and the amount in argument 1, and a flip through action 190
						// with the axis in argument 0. transformImage then gives the return code.
						if (rotateBy != -1) {
							TaskerLog.logInfo("E","rotate: " + rotateBy + " dir " + rotateDir);
							TaskAction rotateAction = 
									new TaskAction(191);
							rotateAction.setIntArg(0, rotateDir);
							rotateAction.setIntArg(1, rotateBy);
							doneAction = transformImage(taskname, rotateAction, vars);
						} else if (flip != -1) {
							TaskerLog.logInfo("E","flip: " + flip);
							TaskAction flipAction = 
									new TaskAction(190);
							flipAction.setIntArg(0, flip);
							doneAction = transformImage(taskname, flipAction, vars);
						}
					}
				}
			}
		}
		return doneAction;
	}
	
	/**
	 * The StreamCrypt state for the name is reset before storing; -3 is returned only when store
	 * reports failure.
	 */
	private int storePreference(String name,
			                    String value) {
		int doneAction = -1;

		StreamCrypt.removeKey(name);

		if (!StreamCrypt.ensureKey(name, value, prefs)) {
			doneAction = -3;
		}
		
		return doneAction;

	}
	
	/**
	 * Copies part of the value of variable from into var, or back into from when var is empty.
	 * Indexes are 1-based; for "abcdef", fromIndex 3 and length 4 give start 2 and end 6,
	 * producing "cdef". With length 5 the end becomes 7, which is clipped to 6 when shrinkIfNeeded
	 * is set and otherwise fails with -3.
	 */
	private int storeSubstring(String taskname,
			                   String from, 
						       int fromIndex, 
			                   int length,
			                   boolean shrinkIfNeeded,
			                   String var,
			                   Bundle taskVars) {

		int doneAction = -3;
		
		String curVal = VariableStore.getValueOrDefault(this, from, null, true /* vb */ , taskVars);

		if (from != null) {
			if (var == null) {
				TaskerLog.logWarn("E",taskname + ": store result var error");
			} else {
				if (curVal == null) {
					TaskerLog.logWarn("E",taskname + ": " + from + ": no value");
				} else {
					// Integer.MAX_VALUE in either number is treated as an unparsable argument
					// rather than as a real position.
					if (fromIndex == Integer.MAX_VALUE) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": bad from index");
					} else if (length == Integer.MAX_VALUE) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": bad part length");
					} else if (fromIndex > curVal.length()) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": only " + curVal.length() + " chars, from index " + fromIndex);
					} else {
						// user indexes start at 1, string indexes at 0
						TaskerLog.logInfo("E","FROM: " + fromIndex + " LENGTH " + length);
						
						int startIndex = fromIndex - 1;
						int endIndex = startIndex + length;
						if (endIndex > curVal.length()) {
							if (shrinkIfNeeded) {
								endIndex = curVal.length();
								doneAction = -1;
							} else {
								TaskerLog.logWarn("E",taskname + ": " + from + ": only " + curVal.length() + 
										" chars, last request " + endIndex);
							}
						} else {
							doneAction = -1;
						}

						if (doneAction == -1) {
							if (var.length() == 0)
								var = from;
							
							runTaskEvent(var, curVal.substring(startIndex, endIndex), taskVars, taskname);
						}
					}
				}
			}
		}
		return doneAction;
	}
		
	/**
	 * Reads var's value, applies the numbered conversion and writes the result to newvar, or back
	 * to var when newvar is empty. It also appends the result to commandReturn when that is given.
	 * Any conversion that yields null, including an unknown code, returns -3 and logs a failure.
	 */
	private int convertVariable(String taskname, 
	                            String var, 
			                    int conversion, 
			                    String newvar, 
			                    StringBuilder commandReturn,
			                    Bundle taskVars) { 
		int doneAction = -1;
		
		String value = VariableStore.getValueOrDefault(this, var, null, true /* vb */, taskVars);

		if (var == null) {
			doneAction = -3;
		} else {
			String result = null;

			if (value == null) {
				doneAction = -3;
				logEvent(true,
						taskname + ": " + var + ": no value", new Object[0]);
			} else {

				switch (conversion) {

				// bytes to kilobytes
				case 0: {
					Long seconds = FileUtil.parseLong(value);
					if (seconds != null) {
						// Integer division truncates, so 1500 gives 1.
						long bytes = seconds / 1024;
						result = String.valueOf(bytes);
					}
					break;
				}

				// bytes to megabytes
				case 1: {
					Double bytes = FileUtil.parseDouble(value);
					if (bytes != null) {
						final double factor = 1024*1024;
						double megs = bytes / factor;

						result = FileUtil.format("%f", new Object[] { new Double(megs) });
						// The locale's decimal separator is looked up because FileUtil.format
						// output uses it. For 1572864 bytes, megs is 1.5, "1.500000" becomes
						// "1.5"; for 20971520 bytes megs is 20, so the fraction is dropped and the
						// result is "20".
						int dp = result.indexOf(LanguageUtil.getDecimalSeparator());
						if (dp != -1) {
							if (megs > 10 || result.charAt(dp+1) == '0')
								result = result.substring(0, dp);
							else
								result = result.substring(0, dp+2);
						}
					}
					break;
				}

				// bytes to gigabytes
				case 2: {
					Double bytes2 = FileUtil.parseDouble(value);
					if (bytes2 != null) {
						final double factor = 1024*1024*1024;
						double gigs = bytes2 / factor;

						result = FileUtil.format("%f", new Object[] { new Double(gigs) });
						int dp = result.indexOf(LanguageUtil.getDecimalSeparator());
						if (dp != -1) {
							// Unlike the megabyte case there is no cut-off above 10, so 15.3
							// gigabytes still keeps its first decimal place.
							if (result.charAt(dp+1) == '0')
								result = result.substring(0, dp);
							else
								result = result.substring(0, dp+2);
						}
					}
					break;
				}

				// date to seconds
				case 3: {
					Calendar cal = Dates.parse(this,value);
					if (cal != null) {
						// Dividing by 1000 truncates, so sub-second parts of the parsed date are
						// discarded.
						long gmt = cal.getTimeInMillis()/1000;
						result = String.valueOf(gmt);
					}
					break;
				}

				// seconds to date and time
				case 4: {
					Long millis = FileUtil.parseLong(value);
					if (millis != null) {
						// The value is taken as seconds and multiplied by 1000 to get the
						// millisecond time that Dates.calendarFromMillis expects.
						long millis2 = millis*1000;
						Calendar calendar = Dates.calendarFromMillis(millis2);
						result = CalendarUtils.formatDate(this, calendar) + " " + CalendarUtils.formatTime(calendar);
					}
					break;
				}

				case 5:
				case 6: {
					Long millis2 = FileUtil.parseLong(value);
					if (millis2 != null) {
						long millis3 = millis2 * 1000;
						// Code 6 gives the long form with weekday and 12-hour time; code 5 gives
						// the short form with kk, which DateFormat renders as a 24-hour hour.
						result = DateFormat.format(conversion == 6 ? 
								"EEEE, MMMM dd, yyyy hh:mmaa" : "MMM dd, yyyy kk:mm", millis3).toString();
					}
					break;
				}

				// html to text
				case 7: {
					CharSequence cs = Html.fromHtml(value);
					result = cs.toString();
					break;
				}

				// celsius to fahrenheit
				case 8: {
					Double tempC = FileUtil.parseDouble(value);
					if (tempC != null)
						result = String.valueOf(tempC * 9.0/5.0 + 32.0);
					break;
				}

				// fahrenheit to celsius
				case 9: {
					Double tempF = FileUtil.parseDouble(value);
					if (tempF != null)
						result = String.valueOf((tempF - 32.0) * 5.0/9.0);
					break;
				}

				case 10:
					result = scaleNumber(value, 0.4);
					break;
					
				case 11:
					result = scaleNumber(value, 2.5);
					break;
					
				case 12:
					result = scaleNumber(value, 3.28083);
					break;
					
				case 13:
					result = scaleNumber(value, 0.3048);
					break;
					
				case 14:
					result = scaleNumber(value, 2.2046226218);
					break;

				case 15:
					result = scaleNumber(value, 0.45359237);
					break;

				case 16:
					result = scaleNumber(value, 0.621371192);
					break;

				case 17:
					result = scaleNumber(value, 1.60934);
					break;

				case 18:
					result = FileUtil.toBackSlashes(value);
					break;

				case 19:
					result = FileUtil.toForwardSlashes(value);
					break;

				// number base conversions
				case 20:
				case 21:
				case 22:
				case 23:
					try {
						// 20 reads binary and 22 reads hex, both giving decimal; 23 gives hex from
						// decimal, and the remaining code 21 gives binary from decimal. Bad digits
						// throw and end in a null result.
						if (conversion == 20)
							result = String.valueOf(Long.parseLong(value, 2));
						else if (conversion == 22)
							result = String.valueOf(Long.parseLong(value, 16));
						else if (conversion == 23)
							result = Long.toHexString(Long.parseLong(value, 10));
						else
							result = Long.toBinaryString(Long.parseLong(value, 10));
					} catch (Exception e) {
						TaskerLog.logException("E", taskname, e);
						result = null;
					}
					break;

				case 24:
					// getBytes and new String below use the platform default charset, so encode
					// and decode round-trip only on the same charset.
					result = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
					break;
					
				case 25: {
					byte[] decode = Base64.decode(value, Base64.DEFAULT);
					if (decode != null)
						result = new String(decode);
					break;
				}

				case 26:
					result = DigestUtil.md5Hex(value);
					break;
					
				case 27:
					result = DigestUtil.sha1Hex(value);
					break;

				case 28:
					result = value.toLowerCase();
					break;
					
				case 29:
					result = value.toUpperCase();
					break;
					
				case 30:
					result = FileUtil.escape(value);
					break;
					
				default:
					TaskerLog.logError("E", "bad conversion: " + conversion);
				}  // switch

				if (result == null) {
					doneAction = -3;
					logEvent(true, taskname + ": " + var + ": failed", new Object[0]);
				} else {
					if (commandReturn != null)
						commandReturn.append(result);

					if (TextUtils.isEmpty(newvar))
						runTaskEvent(var, result, taskVars, taskname);
					else
						runTaskEvent(newvar, result, taskVars, taskname);
				}
			}
		}
		return doneAction;
	}

	// ----------------------------------------------------------------
	
	private int storeAtPositionChecked(String taskname, 
			                           String var, 
			                           int index, 
			                           String val, 
			                           boolean popMode,
			                           Bundle taskVars) {
		
		int doneAction = -3;
		
		if (index != Integer.MAX_VALUE && var != null) {
            if (index <= 0) {
                TaskerLog.logWarn("E", taskname + ": bad position: " + index);
            } else {
                doneAction = -1;
                VariableStore.insertArrayValue(this, var, index, val, popMode, taskVars);
            }
		}
		return doneAction;
	}
	/**
	 * Same position checks as storeAtPositionChecked, but it calls VariableStore.popArrayValue
	 * with val instead of inserting.
	 */
	private int storeAtPosition(String taskname, 
			                    String var, 
			                    int index, 
			                    String val, 
			                    Bundle taskVars) {
		
		int doneAction = -3;
		
		if (index != Integer.MAX_VALUE && var != null) {
            if (index <= 0) {
                TaskerLog.logWarn("E",taskname + ": bad position: " + index);
            } else {
                doneAction = -1;
				VariableStore.popArrayValue(this, var, index, val, taskVars);
            }
		}
		return doneAction;
	}

	/**
	 * Creates the named scene from its stored definition and then pushes the task's variables into
	 * it. This only happens when getScene finds it afterwards, and -1 requires only that creation
	 * succeeded.
	 */
	private int runScene(String taskname,
						 String sceneName,
						 Bundle taskVars) {

		int doneAction = -3;

		DataStore ds = DataStore.getInstance(this);

		if (!ds.hasScene(sceneName)) {
			TaskerLog.logWarn("E", taskname + ": unknown scene " + sceneName);
		} else {
			if (SceneManager.create(
					getApplicationContext(),
					ds.getScene(sceneName))) {

				Scene scene = SceneManager.getScene(sceneName);

				if (scene != null)
					scene.setBundle(taskVars);

				doneAction = -1;
			} else {
				TaskerLog.logWarn("E", taskname + ": failed to create scene " + sceneName);
			}
		}

		return doneAction;
	}

    private int sendHttpRequest(String method,
                                String url,
                                String basicAuth, 
                                String cookie,
                                boolean fromFile,
                                int timeoutMS, 
                                String contType, 
                                String uAgent,
                                String data,
                                File savefile,
                                Bundle extras,
                                boolean skipCertCheck,
                                boolean skipHostNameCheck,
                                boolean fConsole) {
        HttpURLConnection conn = null;
        int ret = -1;
        boolean contTypeSpec = !TextUtils.isEmpty(contType);
        File postFileFile = null;
        SSLSocketFactory trustAll = null;

        VariableStore.setBuiltinVar(this, 41, "");
        VariableStore.setBuiltinVar(this, 40, "-1");
        VariableStore.removeVarsMatching(this, "%header", extras);
        
        try {
            boolean https = url.startsWith("https://");
            URL u = new URL(url);

            if(https && skipCertCheck)
                trustAll = ExecuteService.this.trustAllHosts();
            
            conn = (HttpURLConnection) u.openConnection();

            if (trustAll != null)
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustAll);

            if(https && skipHostNameCheck) {
                // accept any host name for this connection
                final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    public  boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
                HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
                httpsConn.setHostnameVerifier(hostnameVerifier);
            }

            // with no content type given, a response saved to a file is text only when the
            // server says so
            boolean outputTextData = savefile == null;

            if (!TextUtils.isEmpty(contType)) {
                outputTextData = contType.startsWith("text/");

                if (method.equals("POST"))
                    conn.setRequestProperty("Content-Type", contType);

                contTypeSpec = true;
            }

            else
                contTypeSpec = false;

            if(!TextUtils.isEmpty(cookie)) 
                conn.setRequestProperty("Cookie", cookie);

            conn.setRequestProperty("User-Agent", uAgent.length() == 0 ? Utils.getUserAgent(true) : uAgent);

            conn.setRequestMethod(method);

            if (data != null) 
                conn.setRequestProperty("Connection", "close");
        
            if(!TextUtils.isEmpty(basicAuth))
                conn.setRequestProperty("Authorization","Basic "+ new String(Base64Util.encode(basicAuth.getBytes())));

            long postLen = 0;

            TaskerLog.debug("E", "body isfile: " + fromFile + " cont: " + data);
            
            if (data != null) {
                if(fromFile) {
                    postFileFile = new File(data);
                    postLen = postFileFile.length();                    
                }

                else
                    postLen = data.getBytes().length;
                
                TaskerLog.debug("E", "set content-length: " + postLen);
                conn.setRequestProperty("Content-Length", String.valueOf(postLen));                
                conn.setFixedLengthStreamingMode((int)postLen);
            }            
            
            conn.setDoOutput(data != null);
            conn.setDoInput(true);

            conn.setReadTimeout(timeoutMS);
            conn.setConnectTimeout(timeoutMS);

            if (data != null) {
                
                if (fromFile) { // copy
                    TaskerLog.debug("E", "write postBody file");
                    OutputStream out = null;
                    BufferedInputStream in = null;

                    try {
                        out = conn.getOutputStream();
                        in = new BufferedInputStream(new FileInputStream(postFileFile));

                        byte[] buf = new byte[8192];

                        int len = 0;
                        
                        while ((len = in.read(buf)) > 0)
                            out.write(buf, 0 , len);

                        out.flush();
                        out.close();
                    }
                    finally {
                        if (in != null) 
                            Utils.closeQuietly(in);
                    }
                }
                else {
                    TaskerLog.debug("E", "write postBody string");
                    final OutputStreamWriter out  = new OutputStreamWriter(conn.getOutputStream());
                    out.write(data);
                    out.flush();
                    out.close();
                }
                
                TaskerLog.debug("E", "done post body");
            }

            int responseCode = conn.getResponseCode();

            VariableStore.setBuiltinVar(this, 40, String.valueOf(responseCode));

            boolean success = responseCode >= 200 && responseCode <= 299;
            
            boolean clientError = responseCode >= 400 && responseCode <= 499;
            boolean serverError = responseCode >= 500 && responseCode <= 599;            
            
            StringBuilder sb = new StringBuilder();
            int contLen = -1;
                        
            if (success || clientError || serverError) {

                final String serversContentType = conn.getContentType();

                if (!contTypeSpec) {
                    TaskerLog.debug("E", "user didn't specify content type, server said " + serversContentType);
                    if (serversContentType != null && serversContentType.startsWith("text/"))
                        outputTextData = true;
                }

                if (outputTextData || clientError || serverError) { 
                    // null savefile possible, check below
                    BufferedReader br = null;
                    BufferedWriter writer = null;

                    final int hfSz = prefs.getInt("hfSz",256000); // 256KB
		    
                    try {
                        br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(),
                                                      Utils.getCharset(serversContentType)));
                        
                        if (savefile != null)
			    writer = new BufferedWriter(new FileWriter(savefile, false), 8192);

                        String line;
                        
                        while (!timeToLeave) {
			    if ((line = br.readLine()) == null)
                                break;
			    
                            if (writer != null) {
                                writer.write(line);
                                writer.write("\n");
                            }

                            if (sb.length() < hfSz) 
                                sb.append(line).append('\n');
                        }
                    }

                    catch(OutOfMemoryError e) {
                        TaskerLog.logWarning("E", "sendHTTPReq:" + e.getMessage(), fConsole);
                    }

		    finally {
			Utils.closeQuietly(br);
			Utils.closeQuietly(writer);
		    }		    
                    
                    contLen = sb.length();
                }

                else // binary download straight to file
                    if (savefile != null) {
                        DataInputStream is = null;
                        FileOutputStream fos = null;

                        try {
                            is = new DataInputStream(conn.getInputStream());
                                
                            fos = new FileOutputStream(savefile);

                            int size = 0;
                            byte[] buffer = new byte[8192];

                            while(!timeToLeave) {
                                size = is.read(buffer);

                                if (size <= 0)
				    break;
				
                                fos.write(buffer, 0, size);
                                contLen += size;
                            }

                            if (contLen != -1)
                                contLen--;
                        }
		    
                        finally {
                            Utils.closeQuietly(is);
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
            }                

            if (!timeToLeave) {
                if (sb.length() > 0) {
                    String val = sb.toString();

                    // get rid of trailing newline
                    VariableStore.setBuiltinVar(this, 41, val.endsWith("\n") ? val.substring(0, val.length() - 1) : val);
                }

                else                
                    VariableStore.clearBuiltinVar(this, 41);

                int connLen = conn.getContentLength();

                VariableStore.setBuiltinVar(this, 42, String.valueOf(connLen != -1 ? connLen : contLen));
            }

            final Map headers = conn.getHeaderFields();
            
            if (headers != null) {
                for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry header = (Map.Entry)it.next();
			
                    final String key = header.getKey() != null ? (String)header.getKey() : "Status";
                    final List<String> val = (List<String>)header.getValue();

                    if (val != null) {
                        for (Iterator<String> valit = val.iterator(); valit.hasNext();) {
                            VariableStore.insertArrayValue(this, "%header", Integer.MAX_VALUE, key + ": " + valit.next(), true, extras);
                        }
                    }
                }
            }       
        }

        catch(NumberFormatException e) {
            TaskerLog.logInfo("E", fConsole, "nfe, using a proxy ? " + e.toString());
            ret = -3;
        }

        catch(UnknownHostException e) {
            logResource(fConsole, 178, new Object[] { url });
            ret = -3;
        }

        catch(MalformedURLException e) {
            logResource(fConsole, 1922, new Object[] { url });            
            ret = -3;
        }

        catch(SocketException e) {
            logResource(fConsole, 1788, new Object[] { url, e.getMessage() });
            ret = -3;
        }

        catch(ProtocolException e) {
            logResource(fConsole, 1702, new Object[] { url, e.toString() });
            ret = -3;
        }

        catch(IOException ioe) {
            logResource(fConsole, 106, new Object[] { url, ioe.toString() });
            ret = -3;
        }             

        finally {
            if (conn != null)
                conn.disconnect();
        }

        return ret;
    }

    private int listDirectory(String taskName, String dir, String matchText, boolean caseSens, boolean regex, String varName, StringBuilder logText, Bundle extras) {
        int result;

        File d = getFile(dir, taskName, regex == false, false, true);
        
        VariableStore.removeVarsMatching(this, varName, extras);            
            
        if (d != null && varName != null) {

            String[] list = null;
            boolean searching = !TextUtils.isEmpty(matchText);
            
            if (regex) {
                List<String> shellLines = new ArrayList<String>();
                ArrayList<String> error = new ArrayList<String>();

                int r = Shell.exec(true, 10000L,                                                        
                                                        new String[] { "ls " + shellQuote(d.toString()) },
                                                        shellLines, error);
                
                if (r == 0) {

                    List<String> files = new ArrayList<String>();
                    
                    for (String f : shellLines) {
                        if (f.length() > 0 && matchesFileFilter(f, caseSens, searching, matchText))
                            files.add(f);
                    }

                    list = files.size() > 0 ? FileUtil.toStringArray(files) : null;
                    result = -1;
                }

                else {
                    TaskerLog.error("E", taskName + ": " + d + ": code " + r + " " + FileUtil.join(error, '\n'));                    
                    result = -3;
                }
            }

            else {
                list = d.list(new FileNameMatcher(this, caseSens, searching, matchText));
                result = -1;
            }

            if (list != null) {

                FileUtil.sort(list, null, null);
                
                int fi = 1;

                String path = d.toString() + File.separator;
                
                for (String f : list) {
                    if (varName.length() > 0)                        
                        runTaskEvent(varName + String.valueOf(fi++),        
                                     path + f, extras, taskName);
                    
                    else
                        if (logText != null) {
                            if (logText.length() > 0)
                                logText.append('\n');
                            
                            logText.append(path).append(f);
                        }                            
                }
            }
        }

        else
            result = -3;

        return result;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private int setAirplaneRadios(String taskName, TaskAction inputData) {
        int result = -3;

        final ContentResolver resolver = getContentResolver();
        ArrayList<String> list = new ArrayList<String>();
        
        if (isSlotActive(inputData, 0))
            list.add("bluetooth");
        if (isSlotActive(inputData, 2))
            list.add("nfc");
        if (isSlotActive(inputData, 3))
            list.add("wifi");
        if (isSlotActive(inputData, 4))
            list.add("wimax");
        if (isSlotActive(inputData, 1))
            list.add("cell");

        final String radios = FileUtil.join(list, ',');

        final String current = android.provider.Settings.System.getString(resolver, "airplane_mode_radios");

        TaskerLog.debug("E", taskName + ": " + current + " -> " + radios);

        if (current == null || !current.equals(radios)) {
            if (!android.provider.Settings.System.putString(resolver, "airplane_mode_radios", radios))
                TaskerLog.warn("E", taskName + ": failed to apply setting: " + radios);

            else
                result = -1;
        }

        else
            result = -1;

        return result;
    }

    private int showLockOverlay(String taskName, TaskAction inputData, int orientMode, Bundle extras) {
        int result = -3;

        final String code = inputData.getStrArg(1).getValue();

        if (code.length() == 0)
            TaskerLog.error("E", taskName + ": empty code");

        else
            if (isRunning(code))
                result = -5;

            else
                if (TextUtils.isDigitsOnly(code)) {
                    String sceneName = evalArg(inputData, 6, extras);

                    if(TextUtils.isEmpty(sceneName))
                        sceneName = "Lock";

                    DataStore data = DataStore.loadActive(this);
                    Scene sd;

                    // use the named scene if it exists, else a default lock scene
                    if (data.hasScene(sceneName))
                        sd = data.getScene(sceneName).deepCopy();
                    else
                        sd = ActionSpecs.getDefaultScene(this, inputData.getCode(), 6);

                    sd.setName(ActionSpecs.getDefaultSceneName(inputData.getCode(), 6));

                    if (SceneManager.canShow(this, sd)) {
                        ActionSpecs.fillView(this, DataStore.loadActive(this), sd, inputData, 6, extras);

                        sd.putVariable("%bpar", code);
                        sd.setPriority(orientMode);
                        sd.markStartTime();

                        SceneManager.showOverlay(this,
                                          sd.getName(),
                                          inputData.getBoolArg(4).isOn() ?
                                          ActivityWindowType.OverlayBlockingFullDisplay :
                                          ActivityWindowType.OverlayBlocking,
                                          100, 100);

                        result = -1;
                    }

                    else
                        result = -3;
                }

                else
                    TaskerLog.error("E", inputData.getName() + ": not showing, code has non-numerics");

        return result;
    }

	/**
	 * Argument 0 selects the mode: the literal STORED restores the stored image, an empty value
	 * clears it, and anything else is loaded from a resource URI or a file at the preferred size.
	 * Returns -3 only when a load yields no bitmap.
	 */
	private int loadImage(final String action, final TaskAction ta, final Bundle vars) {
		String file = evalArg(ta, 0, vars);
	
		if (file.equals("STORED")) {
			ImageStore.restoreStored(this);

		} else if (TextUtils.isEmpty(file)) { 
			ImageStore.clear(this);
		} else	{ 
		
			Bitmap bitmap = null;
			int prefMaxWidth = ImageStore.getPreferredWidth(this);
			int prefMaxHeight = ImageStore.getPreferredHeight(this);
	
			// Resource URIs go through IconSource, named by the URI's last path segment; load
			// exceptions are only logged, leaving bitmap null so the error report below runs.
			if (file.startsWith("android.resource://")) {
				//resource
				Uri uri = Uri.parse(file);
				String packageName = uri.getLastPathSegment();
	
				try {
	                IconSource is = new IconSource();
	                is.setName(packageName);
	                bitmap = is.loadBitmap(this, prefMaxWidth, prefMaxHeight, action);
                } catch (Exception e) {
                	TaskerLog.warn("E", action + ": " + e.getMessage());
                	
                }
				
			} else {
				//file
				File imageFile = getFile(file, action, true, true, false);
				if (imageFile != null) {
					// load at scale of preference
					bitmap = BitmapUtils.load(imageFile.toString(), prefMaxWidth, prefMaxHeight);
				}
			}
	
			if (bitmap == null) {
				reportMessage(728, new Object[] {action});
				return -3;
			} else	{ 
			
				// Slot 1 scales up when the image is smaller than preferred in either dimension,
				// slot 2 crops when it is larger in either. Scaling runs first, so cropping is
				// judged on the scaled size: with preferred 480x800 and a 300x900 image, scaling
				// applies because 300 < 480, and the crop test then uses the result.
				boolean scalePref = isSlotActive(ta, 1);
				boolean cropPref = isSlotActive(ta, 2);
		
				int imageWidth, imageHeight;
	
				if (scalePref) {
					imageWidth  = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					TaskerLog.debug("E", action + ": scale: prefmin: " + prefMaxWidth + "x" + prefMaxHeight + " loaded: " + imageWidth + "x" + imageHeight);
					if (imageWidth  < prefMaxWidth || imageHeight < prefMaxHeight)
						bitmap = BitmapUtils.scaleUp(bitmap, prefMaxWidth,  prefMaxHeight);
				}
				if (cropPref) {
					imageWidth  = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					TaskerLog.debug("E", action + ": crop: prefmin: " + prefMaxWidth + "x" + prefMaxHeight + " loaded: " + imageWidth + "x" + imageHeight);
					if (imageWidth > prefMaxWidth  || imageHeight > prefMaxHeight)
						bitmap = BitmapUtils.crop(bitmap, prefMaxWidth,  prefMaxHeight);
				}
				
				ImageStore.setImage(this, bitmap);
				return -1;
			}
		}

		// The STORED and empty-value paths also end here.
		return -1;
    }

	/**
	 * Unzips into the archive's own parent directory. Bool arg 1 deletes the archive afterwards; a
	 * failed delete only reports a message and still returns -1.
	 */
	private int unzipFile(final String action, final TaskAction ta, final String target) {
		File toUnzip = getFile(target, action, false, true, false);

		if (toUnzip == null)
			return -3;

		// A target not ending in .zip is given that extension before the existence check.
		if (!toUnzip.toString().endsWith(".zip")) {
			toUnzip = FileUtil.withExtension(toUnzip, ".zip");
		}

		if (!toUnzip.exists()) {
			reportError(216, new Object[] {action, toUnzip.toString()});
			return -3;
		} else {
			if  (StringEncoder.unzip(toUnzip, toUnzip.getParentFile(), null)) {
				if (ta.getBoolArg(1).isOn() && !toUnzip.delete()) {
					reportMessage(67, new Object[] {toUnzip.toString()});
				}
			} else {
				reportError(360, new Object[] {toUnzip.getName()});
				return -3;
			}
		}
		return -1;
	}

	/**
	 * Zips a file or directory to a sibling archive carrying the .zip extension, with the
	 * compression level evaluated from slot 2.
	 */
	private int zipFile(final String action, final TaskAction ta, final String zipFileSpec, final Bundle bundle) {
		File dirOrFile = getFile(zipFileSpec, action, true, true, true);

		int compressLevel = runTask(ta, 2, true, true, bundle);

		// Integer.MAX_VALUE from runTask marks a level that could not be evaluated, and is treated
		// like a missing source.
		if (dirOrFile == null || compressLevel == Integer.MAX_VALUE)
			return -3;

		File archive = FileUtil.withExtension(dirOrFile, ".zip");

		if  (StringEncoder.zip(new File[] {dirOrFile}, archive, compressLevel))
		{
			// Bool arg 1 deletes the source after a successful zip; a failed delete reports a
			// message but keeps the -1 result.
			if (ta.getBoolArg(1).isOn() && !dirOrFile.delete()) {
				reportMessage(1598, new Object[] {dirOrFile.toString()});
			}
		} else {
			reportError(675, new Object[] {dirOrFile.toString()});
			return -3;
		}

		return -1;
	}

	/**
	 * Action code 559 speaks the text; any other code synthesizes it to the file named by string
	 * arg 2. Creates an engine, waits up to 20 s for initialisation, picks a locale and queues the
	 * utterance. Returns -5 when the caller should wait for completion and -1 when not waiting.
	 * When speech never starts, it returns -3 after releasing the engine and focus.
	 */
	private int speak(final String action, final TaskAction ta, String toSpeak, final String tts_locale_spec, final float pitch, final float speed, final Bundle bundle) {

		String logPrefix = action + ": ";
		
		final boolean isSpeak = ta.getCode() == 559;
		// The wait flag sits in bool slot 7 for speaking and slot 5 for file output.
		final boolean waitForFinish = ta.getBoolArg(isSpeak
														  ? 7
														  : 5).isOn();

		onSpeechCompleted(logPrefix + ".speechStart", null, false);
		
		final int audioStream = ta.getIntArg(2).getValue();
		final boolean useAudioFocus = isSlotActive(ta, 5);
		boolean useNetwork = isSpeak && isSlotActive(ta, 6);

		// Network synthesis is turned off on API level 14.
		if (useNetwork && FileUtil.getApiLevel() == 14) {
			TaskerLog.warn("E", logPrefix + "can't use network synthesis on ICS");
			useNetwork = false;
		}

		// Text is cut to the engine's limit only when that limit is positive: with a 4000 limit, a
		// 4500-char text keeps its first 4000 chars.
		if  (TtsCompat.hasMaxLength()) { 
			final int maxLength = TtsCompat.getMaxLength();
			if (maxLength > 0) {
				if (toSpeak.length() > maxLength) {
					TaskerLog.warn("E", logPrefix + "speech exceeds engine max chars (" + maxLength + ") truncated");
					toSpeak = toSpeak.substring(0, maxLength);
				}
			}
		}
		// spec is either voice or engine:voice
		String voice = null, engine = null;
		// "eng:en-GB" gives engine "eng" and voice "en-GB". Any split not giving exactly two parts
		// falls back to the whole spec as voice on the default engine. Examples: "a:b:c" has three
		// parts, and "eng:" leaves one because split drops trailing empty strings.
		if (tts_locale_spec.contains(":")) {
			TaskerLog.debug("E", logPrefix + "spec: " + tts_locale_spec + " contains ,");
			String parts[] = tts_locale_spec.split(":");
			if (parts == null || parts.length != 2) {
				voice = tts_locale_spec;
				engine = "default";
				TaskerLog.warn("E", logPrefix + "bad split engine:voice format");
			} else {
				engine = parts[0];
				voice  = parts[1];
			}
		} else {
			voice = tts_locale_spec;
			engine = "default";
		}

		TaskerLog.debug("E", logPrefix + "locale data: " + voice + " engine: " + engine);
		TtsInitListener ttsListener = new TtsInitListener(this, logPrefix);

		TaskerLog.debug("E", logPrefix + "set status");
		// marker value until the init listener reports a status
		this.exitCode = -34234;

		boolean isDefault = false;
		if (engine != null && !engine.equals("default"))
			isDefault = false;
		else
			isDefault = true;

		if (isDefault)
			this.tts = new TextToSpeech(getApplicationContext(), ttsListener);
		else
			this.tts = new TextToSpeech(getApplicationContext(), ttsListener, engine);

		long startTime = System.currentTimeMillis();

		TaskerLog.debug("E", logPrefix + "start init loop");

		final long timeout = 20000;
		// Polls every 50 ms until the status leaves the marker, 20000 ms pass, or timeToLeave is
		// set, so at most about 400 polls.
		while (this.exitCode == -34234
			   && (System.currentTimeMillis() - startTime) < timeout
			   && !timeToLeave) {
			waitFor(50);
		}

		TaskerLog.debug("E", logPrefix + "oof: status; " + this.exitCode + " elapsed: " + (System.currentTimeMillis() - startTime));

		boolean speaking = false;

		if (timeToLeave) {
			TaskerLog.debug("E", logPrefix + "skipping speech, time to leave");
		} else {
			// A status still at the marker means initialisation timed out; any non-zero status is
			// an init failure; only 0 goes on to speak.
			if  (this.exitCode == -34234) {
				reportError(1349, new Object[0]);
			} else if (this.exitCode != 0) {
				reportError(1823, new Object[0]);
			} else {

				Locale locale = null;

				// "default" takes the engine's language, then the system configuration locale,
				// then a fixed fallback.
				if (voice.equals("default")) {
					// get from tts
					TaskerLog.debug("E", logPrefix + "acquire engine lang loop");
					locale = this.tts.getLanguage();
					if (locale == null) {
						TaskerLog.debug("E", logPrefix + "null locale from tts, use system config");
						// get system language as fallback
						Configuration config = getResources().getConfiguration();
						locale = config.locale;

						if (locale == null) {
							TaskerLog.debug("E", "tts: still no locale, use eng-usa");
							locale = new Locale("eng-usa");
						}
					}
				} else {
					// "en-GB" gives Locale("en", "GB"); with more hyphens only the first two parts
					// are used, so "zh-Hant-TW" gives ("zh", "Hant").
					if (voice.contains("-")) {
						String[] parts = voice.split("-");
						locale = new Locale(parts[0], parts[1]);
					} else {
						locale = new Locale(voice);
					}
				}

				TaskerLog.debug("E", logPrefix + "tts engine: " + engine + " voice data: " + voice + " loclang: " + locale.getLanguage());
				HashMap myHashAlarm = new HashMap();

				int validLocale = this.tts.isLanguageAvailable(locale);
				TaskerLog.debug("E", "tts: loc " + locale.toString() + " available: " + validLocale);
				// Only the three available statuses continue; any other status reports an error
				// naming the original spec.
				if (validLocale == TextToSpeech.LANG_AVAILABLE ||
					validLocale == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
					validLocale == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					) 
				{

					this.tts.setPitch(pitch);
					this.tts.setSpeechRate(speed);

					// Listeners are registered before the utterance is queued; if that fails,
					// speaking stays false and the engine is released below.
					if (!setupTtsListeners(tts)) {
						TaskerLog.error("E", logPrefix + "failed to register completion/progress listener");
						speaking = false;
					} else {

						int status = this.tts.setLanguage(locale);
						TaskerLog.debug("E", logPrefix + "set locale to " + locale.toString() + ", support status: " + status);

						// The text itself serves as the utterance id.
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, toSpeak);

						if (isSpeak) {
							myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
							if (useNetwork) {myHashAlarm.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, String.valueOf(true));}

							if (useAudioFocus && !requestAudioFocus(audioStream)) {
								return -3;
							}


							// QUEUE_FLUSH drops anything already queued on this engine; a return
							// of 0 means the utterance was accepted.
							if (this.tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, myHashAlarm) == 0) {
								TaskerLog.debug("E", logPrefix + "made succesful call to speak()");
								speaking = true;
								lastTime = System.currentTimeMillis();
							} else {
								reportError(1195, new Object[0]);
							}
						} else {

							//file

							String s_value = ta.getStringArg(2).getValue();
							// The output path is expanded with the task's variables before being
							// resolved to a file.
							String outFN = VariableStore.getVariableValue(this, s_value, bundle);
							File outFile = getFile(outFN, ta.getName(), false, true, false);
							if (outFile != null) {
								if (this.tts.synthesizeToFile(toSpeak, myHashAlarm, outFile.toString()) == 0) {
									speaking = true;
									lastTime = System.currentTimeMillis();
								} else {
									reportError(1195, new Object[0]);
								}
							}
						}
					}
				} else {
					reportError(1519, new Object[] {tts_locale_spec});}
			}			
		}

		// On success the spoken text is stored in a built-in variable. Without waiting, the speech
		// group is dismissed at once.
		if  (speaking) {
			VariableStore.setBuiltinVar(this, 75, toSpeak);
			if (waitForFinish) {
				return -5;
			} else {
				dismissTask("Speech Group");
				return -1;
			}
		} else {
			// shutdown immediately
			TaskerLog.debug("E", logPrefix + "not started, shutdown");

			// The engine is shut down only when the settings call for it, but the reference is
			// dropped either way.
			if  (Settings.saveMemory(this)) 
				tts.shutdown();

			tts = null;
			this.speechFile = null;
			abandonSpeechFocus();
			return -3;
		}    	
	}

	/**
	 * Reads the text file named by arg 0. If string arg 1 is set, the evaluated variable name
	 * receives the contents; otherwise they are appended to output when it is given. Only an
	 * unresolvable file returns -3; unreadable contents are skipped and still return -1.
	 */
	private int readFileInto(final String action, final TaskAction ta, final StringBuilder output, final Bundle bundle) {
		String filePath = evalArg(ta, 0, bundle);
		File toRead = getFile(filePath, action, false, true, false);

		if (toRead == null)
			return -3;

		String contents = FileUtil.readText(toRead);
		if  (contents != null) {
			String variableName = ta.getStringArg(1).getValue();
			if  (variableName.length() > 0) {
				String varName = evaluateActionText(this, ta, 1, bundle);
				if (!TextUtils.isEmpty(varName))
				{
					VariableStore.storeVariable(this, varName, contents, true, bundle, action);
				}
			} else {
				if (output != null)
					output.append(contents);
			}
		}

		return -1;
	}

	/**
	 * Int param 0 picks the jump mode and the result is a target action index, or -3 when none is
	 * found. Mode 0 is a 1-based action number from slot 1, so 5 gives index 4, and 0 or an
	 * unevaluable value gives -1 and so -3. Mode 1 looks up the label in slot 2. Modes 2 to 4
	 * search backward or forward from the neighbouring action for action codes 39, 40 and 38.
	 */
	private int resolveJump(final String label, final TaskAction ta, final Task task, final int currentIndex, final Bundle bundle) {
		int jumpTo = -1;
		switch (getIntParam(ta, 0)) {
			case 0: {
				int n = runTask(ta, 1, true, false, bundle);
				if (n != Integer.MAX_VALUE)
					jumpTo = n - 1;
			}
			break;
		case 1: {
			String toLabel = getActionText(ta, 2, task);
			if  (TextUtils.isEmpty(toLabel))
			{
				TaskerLog.warn("E", label + ": empty label");
			}
			else
			{
				jumpTo = task.findLabel(this, toLabel, bundle);
			}
		}
		break;
	case 2:
		jumpTo = task.findActionBackward(currentIndex - 1, 39);
		break;
	case 3:
		// Adds 1 so the jump lands just after the matched action: a match at 7 gives 8.
		jumpTo = task.findActionForward(currentIndex + 1, 40) + 1;
		break;
	case 4:
		jumpTo = task.findActionForward(currentIndex + 1, 38);
		break;
	}
		if (jumpTo == -1)
			return -3;

		return jumpTo;
	}
	
	
	/**
	 * Joins base1, base2, ... in order until the first unset name. Example: arr1=a, arr2=b and
	 * arr3 unset with delimiter "," give "a,b"; an unset arr1 gives an empty string. Bool arg 2
	 * clears each variable as it is read, and the result is set under the base name.
	 */
	private int concatVariables(final String action, final TaskAction ta, final Task task, final Bundle bundle) {
		String baseName = evaluateActionText(this, ta, 0, bundle);

		if (baseName == null)
			return -3;

		boolean clearAfter = ta.getBoolArg(2).isOn();

		StringBuilder combined = new StringBuilder(1024);

		String delimiter = getActionText(ta, 1, task);

		int index = 0;

		// join baseName1, baseName2, ... until the first unset one
		while (true)
		{
			String name = baseName + Integer.toString(index + 1);
			if (!VariableStore.isVarSet(this, name, bundle))
			{
				break;
			}

			String value = VariableStore.getVarValueOrEmpty(this, name, bundle);
			if (combined.length() > 0)
				combined.append(delimiter);

			combined.append(value);

			if (clearAfter)
				VariableStore.clearVariable(this, name, false, true, true, bundle);

			index++;
		}

		runTaskEventForAction(baseName, combined.toString(), task, action);
		return -1;
	}

	/**
	 * Looks up the task named by arg 0 in the current data and prepares a copy in ar.task for the
	 * caller to run. The copy takes the caller's adjusted priority plus the slot 1 value, and
	 * optional parameters from slots 2 and 3. Slot 4 holds an optional return-variable name, and
	 * bool arg 5 selects the -4 result instead of -1.
	 */
	private int prepareScene(final String action, final TaskAction ta, final Task task, final Bundle bundle, final ActionResult ar) {
		String sceneName = evalArg(ta, 0, bundle);

		DataStore data = DataStore.getInstance(this);

		Task sceneTask = data == null ? null : data.getTask(sceneName);
		ar.logText = sceneName;

		if (sceneTask == null)
		{
			reportError(1701, new Object[] {sceneName});
			return -3;
		}
		else
		{
			Task scene = sceneTask.copy(); // work on a copy, not on the stored task

			// The priority offset is evaluated against the task's local variables rather than the
			// passed bundle.
			int priority = runTask(ta, 1, true, false, task.getLocalVars());

			String resultName = ta.getStringArg(4).getValue().length() > 0 ? evaluateActionText(this, ta, 4, bundle) : null;

			boolean returnVar = ta.getStringArg(4).getValue().length() > 0;

			if ((returnVar && resultName == null) || priority == Integer.MAX_VALUE)
				return -3;

			int timeout = ta.getBoolArg(5).isOn() ? -4 : -1;

			scene.setPriority(MonitorService.adjustPriority(task.getPriority()) + priority);

			// Slots 2 and 3 map to parameter names 1 and 2; empty slots leave the parameter unset.
			for (int i = 2; i <= 3; i++)
				if (ta.getStringArg(i).getValue().length() > 0)
					scene.setLocalVar(Task.parameterName(i - 2 + 1), getActionText(ta, i, task));

			if (returnVar) {
				scene.setLocalVar("return", resultName);
			}

			ar.childTask = scene;
			return timeout;
		}
	}
	
	/**
	 * Maps the hide call's boolean onto -1 or -3.
	 */
	private int hideScene(String name, final ShowSceneMode cb) {
			return SceneManager.hide(this, name, cb, "E#doHideScene") ? -1 : -3;
	}

	/**
	 * Shows a scene as an overlay or an activity. An existing instance whose overlay mode differs
	 * from the requested one is replaced by a fresh copy of the stored definition. A non-modal,
	 * waiting scene that is not dismiss-replaced returns -5; other non-modal scenes dismiss their
	 * group and return -1.
	 */
	private int showScene(String sceneName, ActivityWindowType showAs, int width, int height, final ShowSceneMode callback, boolean isFocusable, boolean isModal, boolean isWaiting, int priority, boolean isDismissReplaced, boolean isPassive, String name, final Bundle bundle)
	{
		if (width == Integer.MAX_VALUE || height == Integer.MAX_VALUE)
			return -3;

		// The passive store is used only for a passive request when passive data is loaded and the
		// loaded data has this scene; every other case uses the current store.
		DataStore data = isPassive && DataStore.isLoaded(DataKind.Passive) ? DataStore.getForEditing(this).hasScene(sceneName) ? DataStore.getForEditing(this) : DataStore.getInstance(this) : DataStore.getInstance(this);

		if (!data.hasScene(sceneName)) {
			TaskerLog.warn("E", "doShowScene: " + sceneName + ": not defined in data");
			return -3;
		}

		Scene stored = data.getScene(sceneName);

		// Overlay support is checked on the stored definition here and again on the instance
		// actually used below.
		if (!stored.supportsOverlay() && stored.isOverlay()) {
			TaskerLog.error("E", "scene " + sceneName + " not suitable for overlay");
			return -3;
		}

		Scene scene;
		if (SceneManager.exists(sceneName)) {
			// if the type of display has changed, hide and destroy the old one
			// and use a fresh copy from the data
			scene = SceneManager.getScene(sceneName);
			if (scene.hasParentLayout()) {
				if (Scene.isOverlayType(showAs) != scene.isOverlay()) {
					TaskerLog.debug("E", "scene display type of " + sceneName + " changed, hide and destroy old");
					if (SceneManager.isVisible(sceneName)) {
						SceneManager.hide(this, sceneName, null, "E#doShowScene");
						// Activity scenes get a 200 ms pause after hiding, before destroy.
						if (scene.isActivity()) {
							waitFor(200);
						}
					}				
					SceneManager.destroy(this, sceneName, false);
	
					scene = stored.deepCopy();
				}
			}
		} else {
			scene = stored.deepCopy();
		}

		if (scene.isOverlay() && !scene.supportsOverlay()) {
			reportError(1912, new Object[0]);
			return -3;
		}

		if (!SceneManager.create(this, scene)) { // create if not existing
			TaskerLog.warn("E", "doShowScene: not existing and failed to create: " + sceneName);
			return -3;
		}

		//make sure not already visible
		if (scene.isVisible()) {
			TaskerLog.warn("E", "doShowScene: scene already visible: " + sceneName);
			return -3;
		}

		if  (isPassive)
		{
			scene.setPassive();
		}

		scene.setPriority(priority);

		// Names are taken from the bundle before the scene takes its variables. After pruning they
		// are recorded under a "task=" plus name key.
		List currentVarNames = VariableStore.getCallerList(bundle);

		scene.setBundle(bundle);

		VariableStore.clearCallerVars(scene.getBundle(), 1);

		VariableStore.putCallerList("task=" + name, currentVarNames, scene.getBundle());

		ColorUtil.apply(this, isFocusable, scene);

		scene.markStartTime();

		if (Scene.isOverlayType(showAs)) {
			SceneManager.showOverlay(this, sceneName, showAs, width, height);
		} else {
			// Activity display first waits on the previous scene.
			waitForPreviousScene();

			BundleUtil.showActivity(this
					, 268435460
					, sceneName, showAs, width, height, callback, true);
		}

		boolean used = false;

		if (!isModal)
		{
			if (!isDismissReplaced && isWaiting) {
				used = true;
			}
			else {
				dismissTask(ActionSpecs.groupName(sceneName, isModal));
			}
		}

		if (!isWaiting) {
			scene.waitForDisplays(2000, 100);
		}
		
		return used ? -5 : -1;
	} //showScene;

	/**
	 * Each call yields one value: the item at the TaskAction's loop index, counted across all
	 * comma-separated parts of the spec. Returns -1 after setting the variable and -6 when the
	 * index runs past the last item, clearing the variable and resetting the loop. It returns -3
	 * when the spec has no parts.
	 */
	private int doFor(final String action, final TaskAction ta, final ActionContext actionContext, final Bundle taskVars) {
		String variableName = ta.getStringArg(0).getValue();
		String spec = ta.getStringArg(1).getValue();

		long currentIndex = ta.getLoopIndex();

		TaskerLog.debug("E", "dofor " + variableName + " loop, current index " + currentIndex);

		// Commas may be surrounded by whitespace: "1:3 , a" gives "1:3" and "a".
		String[] parts = spec.split("\\s*,\\s*");

		if (FileUtil.isEmpty(parts))  {
			TaskerLog.warn("E", action + "no loop values");
			VariableStore.clearVariable(this, variableName, false, false, false, taskVars);
			ta.resetLoop();
			TaskerLog.debug("E", "dofor END, current index now " + currentIndex + " return status " + -3);
			return -3;
		}

		// range start:end[:step], each part a number or a variable
		if (this.primaryPattern == null)
		{
			this.altPattern = Pattern.compile("-?\\d+");

			this.primaryPattern = Pattern.compile(
						  "^"
						+ "(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)"
						+ ":"
						+ "(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)"
						+ "(:(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?))?"
						+ "$");
		}

		String newValue = null; 

		// count the values of all parts; the one at currentIndex becomes the new value
		int seenCount = 0;
		forLoop:
		for (String v: parts) {
			if (this.primaryPattern.matcher(v).matches()) {
				String elements[] = v.split(Pattern.quote(":"));

				int start = 0;
				int end = 0;
				int increment = 0;

				if (this.altPattern.matcher(elements[0]).matches())
					start = Integer.parseInt(elements[0]);
				else
					start = Integer.parseInt(VariableStore.getVariableText(this, elements[0], true, taskVars));

				if (this.altPattern.matcher(elements[1]).matches())
					end = Integer.parseInt(elements[1]);
				else
					end = Integer.parseInt(VariableStore.getVariableText(this, elements[1], true, taskVars));


				boolean positive = true;

				// An explicit step sets the direction by its sign, so "10:1:-3" yields 10, 7, 4,
				// 1. "1:10:-1" yields nothing because 1 >= 10 fails at once. Without a step the
				// direction follows start <= end, with step 1 or -1.
				if (elements.length > 2) {
					if (this.altPattern.matcher(elements[2]).matches())
						increment = Integer.parseInt(elements[2]);
					else
						increment =  Integer.parseInt(VariableStore.getVariableText(this, elements[2], true, taskVars));
					positive = increment >= 0;
				} else {
					positive = start <= end;
					increment = positive ? 1 : -1;
				}

				TaskerLog.debug("E", "range: " + start + " -> " + end + " jump " + increment + " positive= " + positive);
				// A zero step would never end, so the part contributes no values and is only
				// logged.
				if (increment == 0) {
					TaskerLog.warn("E", action + ": 0 increment specifier in " + v);
				} else {
					for (int x = start; positive ? x <= end : x >= end; x += increment, seenCount++) {
						if (seenCount == currentIndex) {
							newValue = Integer.toString(x);
							continue forLoop;
						}
					}
				}
			} else if (VariableStore.isVarNameFull(v)
					&& v.endsWith(")")) { 
				// array -- iterate over its elements
				List values = VariableStore.expandRangeSpec(this, v, taskVars);

				TaskerLog.debug("E", "expand variable value: " + v + " elements: " + values.size());

				// Array parts contribute one item per element in order.
				for (Object value: values) {
					if (seenCount++ == currentIndex)
					{
						newValue = (String)value;
						continue forLoop;
					}
				}
			} else {
				// value or variable
				FunctionUtil.init(this);
				// Other parts are evaluated first. An array-like result contributes each item,
				// with null items read as empty, and any other result counts as one value. With no
				// result the part is counted once using its variable-expanded text.
				ReflectTarget t = FunctionUtil.evaluate(null, v, RefMode.Obj, actionContext, taskVars, null, null, ta);
				if (t != null && t.value != null) {
					String[] contents = FunctionUtil.toStringArray(t.value);

					if (contents == null) {
						if (seenCount++ == currentIndex)
						{
							newValue = t.value.toString();
							continue forLoop;
						}
					} else {
						for (String item: contents) {
							if (seenCount++ == currentIndex)
							{
								newValue = item == null ? "" : item;
								continue forLoop;
							}
						}
					}
				} else {
					if (seenCount++ == currentIndex)
					{
						newValue = VariableStore.getVariableValue(this, v, taskVars);
						continue forLoop;
					}
				}
			}
		}

		int taskStatus;

		if (newValue == null)
		{
			TaskerLog.debug("E", "no value found, clear var and stop loop");
			VariableStore.clearVariable(this, variableName, false, false, false, taskVars);
			ta.resetLoop();
			taskStatus = -6;
		}
		else
		{
			TaskerLog.debug("E", "new value: " + newValue);
			runTaskEvent(variableName, newValue, taskVars, action);
			taskStatus = -1;
		}

		TaskerLog.debug("E", "dofor END, current index now " + currentIndex + " return status " + taskStatus);
		return taskStatus;
	}
	
	
	/**
	 * Returns the highest priority among tasks in the list whose id is in the context's dependency
	 * set, or -1 when there are no dependencies or no match.
	 */
	private int findMaxFlaggedPriority(final Task context) {
		int maxIndex = -1;
		if (context.hasFlaggedIds()) {
			Set layers = context.getFlaggedIds();
			// find max
			for (Task t: (List<Task>) tasks) {
				if (layers.contains(t.getId())
						&& t.getPriority() > maxIndex) {
					maxIndex = t.getPriority();
				}
			}
		}
		return maxIndex;
	}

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

            DataStore d = DataStore.loadActive (this);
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

            ActionSpecs.fillView (this, DataStore.loadActive (this),
                                  s, act, layoutAiIndex, taskExtras);

            // The scene is renamed to the action's default name, even when a custom layout name
            // was looked up above, so later lookups use that name.
            s.setName (actName);

            // If the scene cannot be shown, control falls through to -3. When it can be shown,
            // display index, extras and start time are set before the dialog opens.
            if (SceneManager.create (this, s)) {
                s.setDepthIndex (displayIndex);
                s.setBundle (taskExtras);
                s.markStartTime ();
                BundleUtil.showActivity (this,
                    268435460,
                    s.getName (), ActivityWindowType.DialogDimBehind,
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

                    // Scene IDs are captured before waiting so that addElapsedToTasks can be
                    // given the set that existed at the start, together with the real elapsed
                    // time.
                    sceneIds = getSceneIds ();
                    restart = waitFor (delay);
                    TaskerLog.logInfo ("E", "finished wait, ok: " + restart);
                }

                LockManager.acquire (this, "E", !hasActive, false);

                if (restart) {
                    TaskerLog.logInfo ("E", "set do again");
                    rv = -2;
                }

                addElapsedToTasks (System.currentTimeMillis () - startTime, sceneIds);

                setWaitAlarm (0L);
            }
        }
        // The action's elapsed time is reset only on completion; with -2 it keeps counting across
        // repeated runs.
        if (rv == -1) act.resetElapsed ();

        return rv;
    }

    private int runJavaScript (TaskAction action, int hashIndex, String dataFilesDir, int taskId, Bundle taskExtras) {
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
                    Message msg = scriptHandler.obtainMessage ();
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

                    scriptHandler.sendMessage (msg);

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
        return readIntParam (this, act, argIndex, flagOne, flagTwo, taskExtras);
    }

    private int stopTask (TaskAction act, Bundle taskExtras, int hashIndex) {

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
                    if (groupTasks.get (key) == t && !t.isEnded ()) {
                        TaskerLog.logInfo ("E", "end wait stuff " + t.getNameOrId () + "/" + t.getTaskId ());

                        stopPlayersByKey (key, false);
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

        NotificationManager nm = (NotificationManager) ServiceLocator.getSystemService (
            this, "notification", "E", "execn");
        if (nm == null) {
            reportError (1699, new Object[0]);
            rc = -3;
        } else if (key.length () == 0) {
            getNotificationIdPrefs ().edit ().clear ().commit ();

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
            int id = getNotificationId (key);
            // getNotificationId gives -1 when the key has no stored ID. A missing key still returns
            // -1, and only warns when boolean arg 1 is set.
            if (id != -1) {
                getNotificationIdPrefs ().edit ().remove (key).commit ();
                cancelNotification (nm, id);
                rc = -1;
            } else {
                if (act.getBoolArg (1).isTrue ()) {
                    reportMessage (987, new Object[] { key });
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

            if (!startIntentWithFlags (i, false)) reportError (1197, new Object[0]);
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

        NotificationManager nm = (NotificationManager) ServiceLocator.getSystemService (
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

            IconSource iconRef = act.getIconArg (2);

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
                                iconRef = new IconSource ();
                                iconRef.setPackageResource (pkg, name);
                            } else {
                                TaskerLog.logInfo ("E", "convert local resource");
                                iconRef = new IconSource (name);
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
                        if (Kid.checkNotTaskerBuild (this)) {
                            notUserIconId = iconRef.getResourceIdIn (this, AppInfo.getKidPackage ());
                            TaskerLog.logInfo ("E", " klw id " + notUserIconId);
                        } else
                            notUserIconId = iconRef.getResourceId (this);
                    } else
                        notUserIconId =
                            getResources ().getIdentifier (nName, "drawable",
                                    Kid.checkNotTaskerBuild (this) ?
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
                if (Kid.checkNotTaskerBuild (this)) {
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
            if (title.length () > 0 && getNotificationIdPrefs ().contains (title)) {
                prevNotId = getNotificationId (title);
                if (packageIcon != hasNotificationPackage (prevNotId))
                    cancelNotification (nm, prevNotId);
            } else {
                // New titles get fresh IDs. If the largest stored ID is 7, the counter starts at
                // 27, this notification gets 27 and the next one 28. The mapping is committed at
                // once.
                if (nextNotificationId < 0) {
                    nextNotificationId = getMaxNotificationId () + 20;
                    TaskerLog.logInfo ("E", "initialized notify IDs to " + nextNotificationId);
                }
                prevNotId = nextNotificationId++;
                getNotificationIdPrefs ().edit ().putInt (title, prevNotId).commit ();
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
                    (this, act.getStringArg (4).getValue (), taskExtras);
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
                    (this, act.getStringArg (4).getValue (), taskExtras);
                if (uriSpec.length () == 0) {
                    defaults = Notification.DEFAULT_SOUND;
                } else {
                    File soundFile = getFile (uriSpec, act.getName (), true, true, false);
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

        boolean trustAnyCert = isSlotActive (act, 8);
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

        String contentType = expandText (act.getStringArg (6).getValue (), task);

        // POST without an explicit content type is sent as form-urlencoded, which also selects the
        // key=value encoding below.
        if (method.equals ("POST") && TextUtils.isEmpty (contentType))
            contentType = "application/x-www-form-urlencoded";

        String dataText = expandText (act.getStringArg (2).getValue (), task);

        TaskerLog.logInfo ("E", "prot: " + name + " serverport: " + webserver + " contenttype: " + contentType);

        boolean postFromFile;

        if (dataText.length () > 0) {
            // For POST, a single line that starts with the file separator and has no '=' is taken
            // as a file whose contents form the body. An unresolvable file gives -3.
            if (actionCode == 116 && dataText.startsWith (File.separator) && !dataText.contains ("\n") && !dataText.contains ("=")) {

                File postFile = getFile (dataText, act.getName (), true, true, false);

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
            String saveTo = expandText (act.getStringArg (7).getValue (), task);
            if (saveTo.length () > 0) {
                saveFile = getFile (saveTo, act.getName (), false, true, false);
            }

            // The request goes out only when no save path was given or that path resolved to a
            // file. Arg 8 being active makes an https request accept any certificate and host name.
            if (saveTo.length () == 0 || saveFile != null) {
                TaskerLog.logInfo ("E", "method: " + method + " url: " + urlSb + " timout: " + timeoutMS + " dataisfile " + postFromFile + " save " + saveFile);
                result = sendHttpRequest (method, urlSb.toString (), nameAndPw, userName,
                                   postFromFile,
                                   timeoutMS, contentType, pass, dataText, saveFile,
                                   task.getBundle (),
                                   trustAnyCert, trustAnyCert,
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
                (this, ActionCategory.Action, ai, pluginConfig.getBundle ());
            // A missing plugin intent or a failed arg 3 yields -3 before anything is broadcast.
            if (i == null || waitCode == Integer.MAX_VALUE) return -3;

            if (pluginConfig.hasExtras ()) {
                // This key is removed from the stored configuration bundle itself before
                // expansion, so it never reaches the plugin's extras.
                pluginConfig.getBundle ().remove ("net.ixletro.android.tasker.RELEVANT_VARIABLES");

                Bundle iExtras = pluginConfig.getExpandedBundle (this, pluginName, taskExtras);

                i.putExtra ("com.twofortyfouram.locale.intent.extra.BUNDLE", iExtras);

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
            // sent ordered so PluginResultReceiver sees the result.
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

                    sendOrderedBroadcast (i, null, new PluginResultReceiver (this, vg), null, -1,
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
        int operation = getIntParam (act, 0);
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

	/**
	 * Returns -1 (okay) or -3 (fail). Without root it asks ActivityManager to kill the package's
	 * background processes and reports -1. With root it kill -9s the first matching process, as
	 * long as its UID is in the app range.
	 */
	private int killApp(AppArg app, boolean root) {
		final String SOURCE = "E";
		final int MIN_APP_UID = 10000;
		final int MAX_APP_UID = 19999;
		final int ANDROID_SYSTEM_UID = 1000;
		final int ANDROID_PHONE_UID = 1001;

		int result = -3; // fail

		ActivityManager am = (ActivityManager) ServiceLocator.getService(this, ACTIVITY_SERVICE, SOURCE, "dka");
		if (am == null) {
			reportError(253, new Object[0]);
		} else {
			final String packageName = app.getPackageName();
			// matches() needs the whole name to match the regex, so only a package named exactly
			// "acore" is skipped here, and the result stays -3.
			if (packageName.matches("acore")) {
				TaskerLog.logWarn(SOURCE, "killApp: ignoring package resembling Android core: " + packageName);
			} else {
				result = -1; // okay

				if (root) {
					if (!RootCheck.isRooted(this)) {
						TaskerLog.logWarn(SOURCE, "killApp: can't root"); 
						result = -3;
					} else {
						List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
						// Only the first process whose name equals the package, or whose pkgList
						// holds it, is handled, because of the break below. If no process matches,
						// the result stays -1.
						for (ActivityManager.RunningAppProcessInfo rapi : procs) {
							if (rapi.processName.equals(packageName) || 
									FileUtil.indexOf(packageName, rapi.pkgList) != -1) {
								// If the uid field can't be read, the UID is assumed to be 10000.
								// Such a process then falls in the app range and is killed.
								int uid = MIN_APP_UID;

								if (ReflectUtil.hasField(ActivityManager.RunningAppProcessInfo.class, "uid", false)) {
									uid = ReflectUtil.getIntField(rapi, "uid", MIN_APP_UID);
								}

								final int pid = rapi.pid;

								// Phone, system and out-of-range UIDs are only logged. The result
								// stays -1 in these cases.
								if (uid == ANDROID_PHONE_UID) {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill the phone UID: " + uid);
								} else if (uid == ANDROID_SYSTEM_UID) {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill the system UID: " + uid);
								} else if (uid >= MIN_APP_UID && uid <= MAX_APP_UID) { 
									final String cmd = "kill -9 " + pid;

									// The shell command runs as root with a 7000 ms timeout. Any
									// non-zero exit code turns the result into -3.
									if (Shell.exec(true, 7000L, cmd) != 0) {
										TaskerLog.logWarn(SOURCE, "killApp: shell failure"); 
										result = -3;
									}
								} else {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill non-app UID " + uid); 
								}

								break;
							}
						}
					}
				} else {
					am.killBackgroundProcesses(packageName);
				}
			}
		}

		return result;
	}

	/**
	 * Adds up the sizes of the HashMaps in the list, so two maps of 3 and 4 entries give 7. An
	 * empty list gives 0.
	 */
	private static long countEntries(ArrayList members) {
		int total = 0;
		for (Iterator i = members.iterator(); i.hasNext(); )
			total += ((HashMap) (i.next())).size();
		return total;
	}

	/**
	 * Starts from the deadline startMs + timeoutMs, lowers it to the earliest Long value held in
	 * any map, then subtracts messageDelayMs. Example: start 1000 and timeout 5000 give 6000;
	 * values 4000 and 3000 lower it to 3000; a delay of 200 gives 2800. With no entries the result
	 * is 6000 - 200.
	 */
	private static long earliestTime(ArrayList members, long startMs, long timeoutMs, long messageDelayMs) {
		long t = startMs + timeoutMs;
		long min = Long.MAX_VALUE;
		for (Iterator i = members.iterator(); i.hasNext(); ) {
			Map nets = (HashMap) (i.next());
			for (Iterator j = nets.values().iterator(); j.hasNext(); ) {
				long startedAt = ((Long) (j.next())).longValue();
				if (startedAt < min)
					min = startedAt;
			}
		}
		if (min < t)
			t = min;
		return t - messageDelayMs;
	}

	/**
	 * Reads args 0 to 4 as ms, seconds, minutes, hours and days. It adds them up in milliseconds
	 * and subtracts the time the action has already waited.
	 */
	private long getDelay(TaskAction action, Bundle varsBundle) {
		final int ms = readIntParam(this, action, 0, true, false, varsBundle);
		final int secs = readIntParam(this, action, 1, true, false, varsBundle);
		final int mins = readIntParam(this, action, 2, true, false, varsBundle);
		final int hours = readIntParam(this, action, 3, true, false, varsBundle);
		final int days = readIntParam(this, action, 4, true, false, varsBundle);

		long delay = Long.MIN_VALUE;

		// If any part reads as Integer.MAX_VALUE, the result stays Long.MIN_VALUE and nothing is
		// subtracted.
		if (ms != Integer.MAX_VALUE && secs != Integer.MAX_VALUE && mins != Integer.MAX_VALUE &&
				hours != Integer.MAX_VALUE && days != Integer.MAX_VALUE) {
			// Example: 500 ms, 2 s and 1 min give 500 + 2000 + 60000 = 62500. With 10000 ms
			// already elapsed, getDelay returns 52500. The long casts keep large day counts from
			// overflowing int.
			delay = ((long) ms) +
					((long) secs) * 1000L + 
					((long) mins) * 60000L + 
					((long) hours) * 3600000L + 
					((long) days) * 86400000L; 
		}

		if (delay != Long.MIN_VALUE) {
			delay -= action.getElapsed();
		}

		return delay;
	}

	/**
	 * Returns the current cached bitmap without clearing it, which may be null. When evenIfReused
	 * is true it also sets busy, under the same lock.
	 */
	public static Bitmap takeBitmap(boolean evenIfReused) {
		Bitmap bmp = null;
		synchronized (lock) {
			if (evenIfReused) busy = true; 
			bmp = cachedBitmap;
		}
		return bmp;
	}

	private File getFile(String dirOrURI, String filename, boolean confirmExists, boolean createIfNeeded, boolean parentOnly) {
		return resolveFile(dirOrURI, filename, true, confirmExists, createIfNeeded, parentOnly);
	}

	// text, newline, then the code
	static String joinWithCode(int code, String text) {
		// Example: code 5 with null text gives "\n5", and text "ok" gives "ok\n5".
		return new StringBuilder().append(text == null ? "" : text).append("\n").append(code).toString();
	}

	/**
	 * Returns null when argId is past the last argument or the argument is not of type 1.
	 * Otherwise it returns the argument's value after VariableStore.getVariableValue, using
	 * varsBundle.
	 */
	public static String getActionString(Context context, int argId, TaskAction action, Bundle varsBundle) {
		// arg may be a variable ref
		String value = null;
		if (action.getArgCount() > argId)
			if (action.getArgType(argId) == 1) {
				value = VariableStore.getVariableValue(context, action.getStringArg(argId).getValue(), varsBundle);
			}
		return value;
	}   

	/**
	 * Resolves the argument's text as an indirect variable name and then applies any array index.
	 * Null means the name could not be resolved, and that case is logged.
	 */
	private static String evaluateActionText(Context context, TaskAction action, int argId, Bundle varsBundle) {
		String value = action.getStringArg(argId).getValue();
		final String actionDescription = action.getName();
		String indirectName = VariableStore.resolveIndirectName(context, value, varsBundle, true, actionDescription);
		if (indirectName != null) {
			indirectName = VariableStore.resolveArrayIndex(context, indirectName, varsBundle, "exe/gvna");
		}
		TaskerLog.logConditionalInfo("E", (indirectName == null), new StringBuilder(String.valueOf(actionDescription)).append(": ").append(value).append(" -> ").append(indirectName).toString());
		return indirectName;
	}

	private String attachFile(Intent intent, String filename, String dir) {
		String type = null;

		File f = getFile(dir, filename, true, true, false);
		if (f != null) {
			type = FileUtil.getMimeType(f);
			if (type.length() > 0) {
				String scheme = "file://";
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(scheme + f.toString()));
				intent.setType(type);
			} else {
				TaskerLog.logWarn("E", "couldn't determine MIME type of " + f.toString());
				type = null;
			}
		}

		return type;
	}

	/**
	 * Uses the file's "title" metadata if there is one. Otherwise it drops the extension string
	 * from the end of the file name.
	 */
	private String getFileTitle(File f) {
		String title = queryAudioColumn(f, "title", -1);
		if (TextUtils.isEmpty(title)) {
			String filename = f.getName();
			String ext = FileUtil.getExtension(filename, true);
			title = filename.substring(0, filename.length() - ext.length());
		}
		return title;
	}

	/**
	 * Returns null when the text is not a number. Example: "2.5" scaled by 2 gives "5.0", the form
	 * String.valueOf(double) produces.
	 */
	private static String scaleNumber(String numberString, double amount) {
		String newVal = null;
		Double d = FileUtil.parseDouble(numberString);
		if (d != null)
			newVal = String.valueOf(d.doubleValue() * amount);
		return newVal;
	}

	private String expandText(String text, Task t) {
		return VariableStore.getVariableValue(this, text, t.getLocalVars());
	}

	private String getActionText(TaskAction action, int argId, Task task) {
		return evalArg(action, argId, task.getLocalVars());
	}

	/**
	 * Returns the queued Task, or null when it is rejected. A task is rejected when monitoring is
	 * off, when an abort-type copy already exists, when it has no actions, when its blocks are
	 * invalid or overlap, or when the queue is full. Each rejection writes a run log entry.
	 */
	Task handleNewTask(Bundle extras, boolean creatingFromUI) {
		Task task = null;

		Bundle taskBundle = extras.getBundle("mcro");
		if (taskBundle == null) {
			TaskerLog.logInfo("E", "handleNewTask: null task bundle");
		} else {
			task = new Task(new PackedData(taskBundle));

			int intentFlags = extras == null ? 0 : extras.getInt("flags", 0);
			int taggedGroup = extras == null ? -1 : extras.getInt("gid", -1);

			TaskerLog.logInfo("E", "handleNewTask: " + "fromUI: " + creatingFromUI);

			// Flag bit 1 lets the task run even when MonitorService reports it is disabled.
			if ((intentFlags & 1) == 0 &&
					!MonitorService.isEnabled(this)) {
				reportMessage(1085, new Object[0]);
				addRunLogEntry(task, RunLogEntry.RejOff);
				task = null;
			} else {
				// A retry count of 0 drops the new task when a copy is found. A retry count of 1,
				// checked further down, replaces the running copy instead.
				if (task.getRetryCount() == 0 && removeRunningTask(task, false)) {
					TaskerLog.logInfo("E", "onStart: ignoring new abort-type task " + task.getNameOrId() + ", already in queue");
					TaskerLog.logInfo("E", task.getDescription(getResources()));
					addRunLogEntry(task, RunLogEntry.RejCopy);
					task = null;
				} else {
					if (task.getActionCount() == 0) {
						TaskerLog.logError("E", "onStart: ignoring no-actions task " + task.getNameOrId());
						TaskerLog.logInfo("E", task.getDescription(getResources()));
						RunLog.addEntry(this, prefs, RunLogEntry.RejBad, task);
						addRunLogEntry(task, RunLogEntry.RejBad);
						task = null;
					} else {
						if (!task.isBlockValid()) {
TaskerLog.logError("E", "onStart: ignoring task with mismatched elses" + task.getNameOrId());
							addRunLogEntry(task, RunLogEntry.RejBad);
							task = null;
						} else {
							if (!task.repairBlocks(true)) {
							TaskerLog.logError("E", "onStart: ignoring overlapping-blocks task " + task.getNameOrId());
								addRunLogEntry(task, RunLogEntry.RejBad);
								task = null;
							} else {
								// The base time is only set after all the structural checks have
								// passed.
								task.setBaseTime(System.currentTimeMillis());
								if (task.getRetryCount() == 1 && removeRunningTask(task, true))
									TaskerLog.logInfo("E", "onStart: replaced existing task " + task.getNameOrId());

								// Example: with the default limit of 10 and 10 tasks already
								// queued, the new task is rejected with RejMaxQ.
								if (tasks.size() >= prefs.getInt("mqt", 10)) {
									reportMessage(804, new Object[]{Integer.valueOf(tasks.size())});
									logTasks(); 
									addRunLogEntry(task, RunLogEntry.RejMaxQ);
									task = null;
								} else {

									int exeId = nextExecutionId++; 
									task.setResultCode(exeId);
									// The result index is the "gid" group when one was given, and
									// the execution ID otherwise.
									task.setResultIndex(taggedGroup == -1 ? exeId : taggedGroup);

									// Flag bits 2, 4, 0x10 and 8 set the cancelled, pending,
									// deferred and blocked states.
									if ((intentFlags & 2) > 0)
										task.markCancelled();
									if ((intentFlags & 4) > 0)
										task.markPending();
									if ((intentFlags & 0x10) > 0)
										task.setDeferred(true);
									if ((intentFlags & 8) > 0)
										task.markBlocked();

									if (extras.containsKey("ppi"))
										task.setParentId(extras.getInt("ppi"));

									if (TaskerLog.isLoggingEnabled())
										TaskerLog.logInfo("E", "got task " + task.getNameOrId() + " pID: " + task.getParentId() + "  exeID " + exeId +
												" Pri: " + task.getPriority() + " " + task.getOptionsText(getResources(), false));

									task.setCurrentIndex(0);
									task.clearStopping(2);

									if (extras.containsKey("sc")) {
										Bundle varsBundle = SceneManager.getVariables(extras.getString("sc"));
										if (varsBundle != null) {
											task.mergeVars(varsBundle);
										}
									}

									if (extras.containsKey("lvars")) {
										Bundle varsBundle = extras.getBundle("lvars");
										if (varsBundle == null) {
											TaskerLog.logWarn("E", "ignoring LOCAL_VARS extra with null bundle");
										} else {
											// The key "return" sets the error text, a null value
											// removes that local variable, and any other key sets
											// it.
											for (String key : varsBundle.keySet()) {
												if (key.equals("return"))
													task.setReturnVarName(varsBundle.getString(key));
												else if (varsBundle.getString(key) == null)
													task.removeLocalVar(key);
												else
													task.setLocalVar(key, varsBundle.getString(key));
											}
										}
									}

	// Set after the passed-in local variables, so it always overwrites any %priority given in
	// "lvars".
	task.setLocalVar("%priority", String.valueOf(task.getPriority()));

	// The task is queued before the work thread is checked, so a thread that is started or woken
	// below can already see it.
	tasks.add(task);

	refreshEnabledGroups();
	updateStatus(); 

	logTasks();
	RunLog.addEntry(this, prefs, RunLogEntry.Running, task);

	TaskerLog.logInfo("E", "check work thread, timeToLeave: " + timeToLeave);
	// The work thread is only started or woken for UI-originated calls. Calls with false just
	// leave the task queued.
	if (creatingFromUI) {
		boolean doStart = false;
		synchronized (timeToLeave) {
			if (!timeToLeave.booleanValue()) {
				if (workThread == null) { 
					TaskerLog.logInfo("E", "workthread null");
					doStart = true;
				} else {
					TaskerLog.logInfo("E", "ui sync stoplock");
					synchronized (stopLock) {
						TaskerLog.logInfo("E", "ui insync stoplock");
						Thread.State tstate = FileUtil.getThreadState(workThread);
						TaskerLog.logInfo("E", "tstate: " + tstate);
						// If the thread state is unknown, it waits up to 200 ms for the old thread
						// to end and then starts a new one anyway.
						if (tstate == null) {
							TaskerLog.logWarn("E", "receive task " + task.getNameOrId() + ": t unknown, try join, start new ");
							try { workThread.join(200); }
							catch(Exception e) { TaskerLog.logThrowable("E", "join exception", e); }
						doStart = true;
						} else {
							if (tstate.equals(Thread.State.TERMINATED)) {
								doStart = true;
							} else {
								// A waiting thread is interrupted so it stops waiting. A running
								// thread that is not exiting is left alone, and no new thread is
								// started.
								if (tstate.equals(Thread.State.TIMED_WAITING) ||
										tstate.equals(Thread.State.WAITING)) {
								workThread.interrupt();
								} else {
									// A thread that is running but exiting is joined with no
									// timeout before a new one replaces it, so two workers never
									// overlap.
									if (workThread.exiting) {
										TaskerLog.logInfo("E", "workthread exiting, join");
											try { workThread.join(); }
										catch(InterruptedException e) { TaskerLog.logThrowable("E", "join exception", e); }
												doStart = true;
									}
								}
							}
						}
					}
					TaskerLog.logInfo("E", "ui postsync stoplock");
				}

				if (doStart) {
								// The new thread runs taskRunnerLoop at minimum priority and
								// replaces the workThread reference.
								workThread =
										new WorkThread(this, null, taskRunnerLoop, ExecuteService.class.getSimpleName());
								workThread.setPriority(Thread.MIN_PRIORITY);
								workThread.start();
							TaskerLog.logInfo("E", "started new thread");
						}
			}
		}

	}

	// Listeners are told the task ID, the execution ID and the flags only after the task has been
	// queued.
	notifyListeners(task.getTaskId(), exeId, task.getFlags()); 
								}
							}
						}
					}
				}
			}
		}
		return task;
	}

	// always handles the task as not coming from the UI
	static Task handleNewTaskNotFromUI(ExecuteService service, Bundle extras, boolean creatingFromUI) {
		// Passing false means the work-thread check and start in handleNewTask are skipped.
		return service.handleNewTask(extras, false);
	}

	// checks the action's enabled state, block structure and conditions, then runs it
	static ActionResult checkAndRunAction(ExecuteService service, Task task, TaskAction action, int actionIndex, int runFlags) {
		// The default code is -1. It is returned when the action is null, after the task has been
		// marked not running.
		ActionResult result = new ActionResult(-1);
		if (action == null) {
			TaskerLog.logError("E", "null action, end macro");
			task.setRunning(false);
		} else {
			int code = action.getCode();
			String prefix = "exe: " + task.getNameOrId();
			if (TaskerLog.isLoggingEnabled()) {
				Resources res = service.getResources();
				StringBuilder sb = new StringBuilder();
				sb.append(prefix).append(" / ").append(action.getDescription(res, true));
				if (action.hasCondition()) {
					if (action.getCode() != 37)
						sb.append(" If ");
					else
						sb.append(' ');
					sb.append(action.getConditionList().describe(res));
				}
				TaskerLog.logInfo("E", sb.toString());
			}
			// When code 30 already has elapsed time, the condition check is skipped, so a wait
			// that is under way is not evaluated again.
			boolean waitPending = action.getCode() == 30 && action.getElapsed() != 0L;
			if (!action.isEnabled()) {
				result.code = -5;
			} else {
				// Code 43 skips ahead when its block header's branch was taken. It also skips when
				// no header exists, which is logged as an else without an if.
				if (code == 43) {
					List headers = task.getBlockHeaders(actionIndex, false, false, true);
					boolean skip;
					if (headers.isEmpty()) {
						TaskerLog.logError("E", "task position " + actionIndex + ": else without header if");
						skip = true;
					} else {
						skip = ((TaskAction) headers.get(0)).isBranchTaken();
					}
					if (skip) {
						skipToEndOfBlock(task, 37, -1, 38, false);
						result.code = -1;
						return result;
					}
				}
				// The monitored state is refreshed before conditions are tested so that they see
				// current values.
				if (!waitPending) {
					MonitorService.refreshState("E/doRunAction");
					if (!action.checkCondition(service, true, task.getExtras(), task.getLocalVars(), "doRunAction[" + action.getName() + "]")) {
						// On a failed condition, 37 records that its branch was not taken and
						// skips to the next 43 or the closing 38. 43 marks its if branch and
						// skips. 39 skips to its closing 40. All of these return -1.
						if (code == 37) {
							action.setBranchTaken(false);
							skipToEndOfBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if (code == 43) {
							setIfElseState(task, actionIndex, false);
							skipToEndOfBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if (code == 39) {
							skipToEndOfBlock(task, 39, -1, 40, true);
							result.code = -1;
							return result;
						}
						// On a failed condition, code 35 starts waiting and still goes through
						// runAction.
						if (code == 35) {
							action.startWaiting();
							return service.executeAction(action, task, actionIndex, runFlags);
						}
						TaskerLog.logInfo("E", "condition failed");
						// Any other action whose condition fails is not run and returns -5.
						result.code = -5;
						return result;
					}
				}
				// With its condition met, 40 jumps back to the start of its 39 block and returns
				// -2. Codes 35, 37 and 43 only update their state and return -1. Every other
				// action goes to runAction.
				if (code == 40) {
					skipToStartOfBlock(task, 39, 40, true);
					result.code = -2;
				} else if (code == 35) {
					result.code = -1;
				} else if (code == 37) {
					action.setBranchTaken(true);
					result.code = -1;
				} else if (code == 43) {
					setIfElseState(task, actionIndex, true);
					result.code = -1;
				} else {
					TaskerLog.logInfo("E", "condition matched");
					result = service.executeAction(action, task, actionIndex, runFlags);
				}
			}
		}
		return result;
	}

	// Fixes the display at rotation 0 to 3 (0, 90, 180, 270 degrees) with auto-rotate off.
	private int applyOrientation(int rotation) {
		ContentResolver cr = getContentResolver();
		if (android.provider.Settings.System.putInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0)
				&& android.provider.Settings.System.putInt(cr, android.provider.Settings.System.USER_ROTATION, rotation))
			return -1;
		return -3;
	}

	private int focusSceneElement(TaskAction action, Bundle extras) {
		Scene scene = SceneManager.getScene(evalArg(action, 0, extras));
		SceneElementBase e = (scene == null) ? null : scene.getElementByName(evalArg(action, 1, extras));
		if (e == null || !e.hasDisplay())
			return -3;
		e.setFocus(true, true);
		return -1;
	}

	private static int remount(String path, boolean readWrite) {
		return Shell.exec(true, 10000L, "mount -o remount," + (readWrite ? "rw" : "ro") + " " + path) == 0 ? -1 : -3;
	}

	// Sets the drawable named by arg 0 as the notification icon, the setting Settings edits.
	private int setTaskerIcon(String label, TaskAction action, Bundle extras) {
		String name = evalArg(action, 0, extras);
		if (getResources().getIdentifier(name, "drawable", getPackageName()) == 0) {
			TaskerLog.logWarn("E", label + ": no icon " + name);
			return -3;
		}
		prefs.edit().putString("cust_notification", name).commit();
		FileUtil.prefsChanged(this, false);
		return -1;
	}

	// Adds a marker at the "lat,long" text to each map of the scene, with a circle of the given
	// radius in metres when it is above 0.
	private int addSceneMarker(String sceneName, int radius, String coord, Bundle extras) {
		Scene scene = SceneManager.getScene(sceneName);
		List maps = (scene == null) ? new ArrayList() : scene.getElementsOfType(ElementType.MAP);
		boolean added = false;
		for (Object o : maps) {
			final MapElement map = (MapElement) o;
			if (map.addMarker(VariableStore.resolveVariables(this, coord, false, false, true, extras), null, radius, "", null)) {
				added = true;
				if (map.hasDisplay())
					map.getContentView().post(new Runnable() {
						public void run() {
							map.addMarkersToMap();
						}
					});
			}
		}
		return added ? -1 : -3;
	}

	// Runs a single action of a task. The result code is -1 on success and -3 on failure;
	// an action may also hand back a substitute action to run instead.
	private ActionResult executeAction(TaskAction action, Task task, int actionIndex, int profileVar) {
		// Starts as success. Any case that only performs its work and breaks, without assigning
		// result, therefore reports -1.
		int result = -1;

		// The initial 0 never reaches the caller: resultCode is overwritten at the end or on an
		// early return. substituteAction stays null unless a case below fills it in.
		ActionResult ar = new ActionResult(0, null, null);

		int code = action.getCode();
		String label = action.getName();
		try {
			// Returning here skips the lastActionCode and lastActionTime updates at the end of the
			// method.
			if (!checkApiLevel(code, label)) {
				ar.code = -3;
				return ar;
			}

			// Every action in group 30 goes through one path. The action code looks up a string in
			// the settings map, and openSettings' return value becomes the result directly, so
			// neither argument is expanded.
			if (ActionSpecs.getGroup(code) == 30) {
				ar.code = openSettings((String) ActionSpecs.getSettingsActionMap().get(code));
				return ar;
			}

			// Variable bundle of the task. It is passed to almost every handler so that argument
			// text can be expanded against the task's local values.
			Bundle extras = task.getBundle();

			// The first two string arguments are expanded once, before the switch, for every
			// action code, including codes that never read them. An exception thrown here is still
			// caught below and gives -3.
			String firstText = getActionString(this, 0, action, extras);
			String secondText = getActionString(this, 1, action, extras);

			TaskerLog.logInfo("E", "switch on ac " + code);

			switch (code) {
			case 15:
				result = showLockOverlay(label, action, task.getPriority(), extras);
				break;
			case 16:
				result = checkDeviceAdmin();
				break;
			case 18:
				result = killApp(action.getAppArg(0), action.getBoolArg(1).isOn());
				break;
			case 20:
			case 22:
				result = launchActivity(label, action, extras);
				break;
			case 25:
				setHomeScreen(action, extras);
				break;
			case 30:
			case 35:
				result = waitFor(action, code, profileVar, extras);
				break;
			case 38:
			case 300:
			case 806:
				break;
			case 39:
				// For: the next value goes into the loop variable; the action's counter advances
				// only when doFor reports -1.
				result = doFor(label, action, task.getExtras(), extras);
				if (result == -1)
					action.incrementCounter();
				break;
			case 41:
				sendSms(label, action, extras);
				break;
			case 42:
				result = composeSms(label, action, extras);
				break;
			case 46:
				result = runScene(label, getActionText(action, 0, task), extras);
				break;
			case 47:
				// Integer arguments 1 and 4 index enum arrays; an out-of-range index throws and
				// ends as -3 in the catch. The eighth argument is true only for the task's last
				// action. For example, with 5 actions, index 4 gives 4 >= 4, which is true.
				result = showScene(normaliseSceneName(getActionText(action, 0, task)),
						ActivityWindowType.values()[action.getIntArg(1).getValue()],
						readIntParam(this, action, 2, true, true, extras),
						readIntParam(this, action, 3, true, true, extras),
						ShowSceneMode.values()[action.getIntArg(4).getValue()],
						resolveArg(action, 5),
						resolveArg(action, 6),
						actionIndex >= task.getActionCount() - 1,
						task.getPriority(),
						task.isJsiTask() && task.getJsiCode().startsWith("JSI:"),
						task.isBlocked(),
						task.isJsiTask() ? task.getJsiCode() : null,
						extras);
				break;
			case 48:
				result = hideScene(normaliseSceneName(getActionText(action, 0, task)),
						ShowSceneMode.values()[action.getIntArg(1).getValue()]);
				break;
			case 49:
				result = destroyScene(normaliseSceneName(getActionText(action, 0, task)));
				break;
			case 50:
				{
					// evaluateIntArg returns Integer.MAX_VALUE when the argument cannot be read.
					// The element is set only for a real value, so the sentinel gives -3 without
					// touching the scene.
					int value = evaluateIntArg(action, 2, extras);
					if (value != Integer.MAX_VALUE && SceneElements.setElementInt(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value)) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 51:
				if (!SceneElements.setElementTextStyled(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 3, task), ElementTextStyle.values()[getIntParam(action, 2)])) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 53:
				{
					// The evaluated value indexes ElementMode directly. Any value outside that
					// enum's range, the MAX_VALUE sentinel included, throws and becomes -3 in the
					// catch.
					int value = evaluateIntArg(action, 2, extras);
					if (!SceneElements.setElementMode(this, getActionText(action, 0, task), getActionText(action, 1, task),
							ElementMode.values()[value], getActionText(action, 3, task))) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 54:
				if (!SceneElements.setElementText(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 55:
				if (!SceneElements.setElementColours(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task), getActionText(action, 3, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 56:
				{
					int value = evaluateIntArg(action, 2, extras);
					if (value != Integer.MAX_VALUE && SceneElements.setElementBorder(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value, getActionText(action, 3, task))) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 57:
			case 58:
				{
					// Argument 5 is a timeout in milliseconds. When the run succeeds and the
					// timeout is positive, this thread sleeps that long and result stays -1. A
					// timeout of 0 skips the wait.
					int timeoutMS = evaluateIntArg(action, 5, extras);
					if (timeoutMS != Integer.MAX_VALUE && runActionTask(code, getActionText(action, 0, task),
							getActionText(action, 1, task), action.getIntArg(2).getValue(),
							evaluateIntArg(action, 3, extras), evaluateIntArg(action, 4, extras), timeoutMS)) {
						if (timeoutMS > 0) {
							waitFor(timeoutMS);
							break;
						}
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 59:
				result = applyOrientation(action.getIntArg(0).getValue());
				break;
			case 60:
				{
					// The image is resolved before the numeric checks. An empty image passes null
					// to styleElement; otherwise a 72 by 72 bitmap is made from it.
					IconSource image = action.getIconArg(8).resolve(this, extras);
					int value = evaluateIntArg(action, 5, extras);
					int value2 = evaluateIntArg(action, 6, extras);
					if (value2 != Integer.MAX_VALUE && value != Integer.MAX_VALUE && !SceneElements.styleElement(this,
							getActionText(action, 0, task), getActionText(action, 1, task), getActionText(action, 2, task),
							getActionText(action, 3, task), value, getActionText(action, 4, task), value2,
							getActionText(action, 7, task), image.isEmpty() ? null : image.getBitmap(this, 72, 72, "E"), true)) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 61:
				{
					// The vibrator service is checked before the duration is read, so a missing
					// service reports error 1175 even when the duration argument is also invalid.
					if (ServiceLocator.getService(this, "vibrator", "E", "exevib") == null) {
						reportError(1175, new Object[0]);
						result = -3;
						break;
					}
					int duration = evaluateIntArg(action, 0, extras);
					if (duration == Integer.MAX_VALUE) {
						result = -3;
						break;
					}
					FileUtil.vibrate(this, (long) duration);
					break;
				}
			case 62:
				{
					// Any running vibration is cancelled first. The first text is parsed into a
					// timing pattern, and the repeat index -1 plays that pattern once without
					// repeating.
					Vibrator vibrator = (Vibrator) ServiceLocator.getService(this, "vibrator", "E", "exevibp");
					if (vibrator == null) {
						reportError(1175, new Object[0]);
						result = -3;
						break;
					}
					vibrator.cancel();
					vibrator.vibrate(ActionSpecs.parseIntList(firstText), -1);
					break;
				}
			case 63:
				if (!SceneElements.setElementPosition(getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task), getActionText(action, 3, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 64:
				{
					// The evaluated integer selects the MapOp constant directly, so its range must
					// match MapOp.values(); anything outside it throws and gives -3.
					int opIndex = evaluateIntArg(action, 2, extras);
					if (!SceneElements.setElementMapped(getActionText(action, 0, task), getActionText(action, 1, task),
							MapOp.values()[opIndex], getActionText(action, 3, task))) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 65:
				{
					int value = evaluateIntArg(action, 3, extras);
					if (value != Integer.MAX_VALUE && SceneElements.animateElement(this, getActionText(action, 0, task),
							getActionText(action, 1, task), action.getBoolArg(2).getValue(), value)) {
						// On success with a positive duration, the thread waits out the animation,
						// and result stays -1.
						if (value > 0) {
							waitFor(value);
							break;
						}
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 66:
				{
					IconSource image = action.getIconArg(2).resolve(this, extras);
					if (!SceneElements.setElementImage(this, getActionText(action, 0, task), getActionText(action, 1, task), image)) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 67:
				if (!SceneElements.setElementIndex(getActionText(action, 0, task), getActionText(action, 1, task),
						action.getIntArg(2).getValue() - 1)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 68:
				result = testSceneProperty(getActionText(action, 0, task), getIntParam(action, 1), getActionText(action, 2, task), extras);
				break;
			case 69:
				result = querySceneElement(action, extras);
				break;
			case 71:
				{
					int value = readIntParam(this, action, 2, true, true, extras);
					if (value != Integer.MAX_VALUE && SceneElements.resizeElement(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value)) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 73:
				result = focusSceneElement(action, extras);
				break;
			case 90:
				result = dialNumber(action, extras);
				break;
			case 95:
			case 97:
			case 99:
				result = editPreference(action, firstText, secondText);
				break;
			case 100:
				openWebSearch(action, extras);
				break;
			case 101:
				result = runSnipCommand(action, task.getPriority(), extras);
				break;
			case 102:
				{
					// A null file means resolveFile rejected the path, so the write is not
					// attempted and the action fails with -3.
					File file = resolveFile(firstText, label, true, true, true, false);
					if (file == null) {
						result = -3;
						break;
					}
					if (!FileUtil.writeText(file, secondText)) {
						reportMessage(1670, new Object[]{file.getName()});
						break;
					}
					result = -1;
					break;
				}
			case 104:
				{
					// The text is parsed as a URI and passed through withHttpScheme before the
					// VIEW intent is launched.
					Uri uri = WebElement.withHttpScheme(Uri.parse(firstText));
					startIntent(new Intent("android.intent.action.VIEW", uri));
					break;
				}
			case 105:
				result = setClipboard(firstText, action.getBoolArg(1).isOn());
				break;
			case 109:
				result = loadImage(label, action, extras);
				break;
			case 111:
			case 250:
				playSoundEffect(label, action, extras);
				break;
			case 112:
				launchScript(getActionText(action, 0, task), action.getBoolArg(1).isOn(),
						action.getStringArg(2).getValue(), extras);
				break;
			case 113:
				result = setWifiTetherState(label, action.getBoolArg(0).getValue());
				// Any result other than -1 is reported through message 1532 with the action label.
				// The result itself is kept unchanged.
				if (result != -1)
					reportMessage(1532, new Object[]{label});
				break;
			case 114:
				result = setTethering(label, action.getBoolArg(0).getValue());
				if (result != -1)
					reportMessage(1532, new Object[]{label});
				break;
			case 116:
			case 118:
				result = runHttpRequest(action, task);
				break;
			case 119:
				result = openMap(action, secondText, expandText(action.getStringArg(4).getValue(), task), extras);
				break;
			case 123:
				result = runShell(getActionText(action, 0, task), readIntParam(this, action, 1, true, false, extras),
						resolveArg(action, 2), resolveStringArg(action, 3, extras), resolveStringArg(action, 4, extras),
						resolveStringArg(action, 5, extras), task.getTaskId(), task.hasExtras(), extras);
				break;
			case 124:
				// The target path is fixed as "/system"; only the mode comes from argument 1.
				result = remount("/system", resolveArg(action, 1));
				break;
			case 125:
				{
					Intent i = new Intent("android.intent.action.SEND");
					// The first text becomes the recipient array by splitting on commas, so "a,b"
					// gives two entries. The recipients and the subject are added only when their
					// texts are non-empty, while the body is always added.
					if (firstText.length() > 0)
						i.putExtra("android.intent.extra.EMAIL", firstText.split(","));
					if (secondText.length() > 0)
						i.putExtra("android.intent.extra.SUBJECT", secondText);
					i.putExtra("android.intent.extra.TEXT", expandText(action.getStringArg(2).getValue(), task));
					i.setType("message/rfc822");
					startIntentWithFlags(i, false);
					break;
				}
			case 126:
				result = doReturn(action, task);
				break;
			case 129:
			case 131:
				result = runJavaScript(action, task.getPriority(), Task.getTaskLabel(task, "task"), task.getTaskId(), extras);
				break;
			case 130:
				result = prepareScene(label, action, task, extras, ar);
				break;
			case 133:
				result = setTaskerIcon(label, action, extras);
				break;
			case 134:
				result = queryAction(action.getStringArg(0).getValue());
				break;
			case 135:
				result = resolveJump(label, action, task, actionIndex, extras);
				break;
			case 136:
			case 177:
			case 808:
			case 822:
				{
					// resolveToggle combines the current setting with the action's toggle value to
					// get the value to write. The follow-up steps run only when code 808 was
					// written successfully on an SDK below 19.
					int target = resolveToggle(FileUtil.readSetting(getContentResolver(), code), action.getBoolArg(0).getValue());
					// The && chain short-circuits, so putIntSetting is always called first. When
					// it returns false, or for any other code or SDK, the result is -1.
					if (putIntSetting(code, target) && code == 808 && FileUtil.getSdkInt() < 19) {
						waitFor(100L);
						if (target == 0) {
							int timeout = FileUtil.readSetting(getContentResolver(), 810);
							if (timeout >= 0) {
								// When the new value is 0 and stored setting 810 is non-negative,
								// this builds a substitute 810 action. Its boolean arguments 1–3
								// are all on, which makes case 810 skip its 20 floor and use the
								// legacy path on these SDKs. result stays -1.
								ar.substituteAction = new TaskAction(810);
								ar.substituteAction.setIntArg(0, timeout);
								ar.substituteAction.setBoolArg(1, true);
								ar.substituteAction.setBoolArg(2, true);
								ar.substituteAction.setBoolArg(3, true);
							}
							break;
						}
						// For a non-zero target there is no substitute. After a second 100 ms
						// pause the power-widget broadcast is sent instead.
						waitFor(100L);
						sendPowerWidgetBroadcast("99");
						break;
					}
					result = -1;
					break;
				}
			case 137:
				{
					int taskId = task.getTaskId();
					if (task.isJsiTask()) {
						task.getJsiCode();
					}
					result = stopTask(action, extras, taskId);
					break;
				}
			case 138:
				result = setPref(label, action, extras);
				break;
			case 139:
				MonitorService.setRunning(this, false);
				break;
			case 140:
				TaskerAppWidgetConfigure.setWidgetTask(this, firstText, secondText);
				break;
			case 150:
				if (!AutoSync.isAvailable(this)) {
					reportError(1283, new Object[0]);
					break;
				}
				// The current state is passed to resolveToggle as 1 or 0, and sync is enabled
				// exactly when the returned target equals 1.
				AutoSync.setEnabled(this, resolveToggle(AutoSync.isEnabled() ? 1 : 0, action.getBoolArg(0).getValue()) == 1);
				break;
			case 152:
				if (!TaskerAppWidgetConfigure.updateWidget(this, firstText, null, action.getIconArg(1))) {
					TaskerLog.logWarn("E", "Couldn't set widget " + firstText + " label");
					break;
				}
				result = -1;
				break;
			case 155:
				if (!TaskerAppWidgetConfigure.updateWidget(this, firstText, secondText, null)) {
					TaskerLog.logWarn("E", "couldn't set widget " + firstText + " icon");
					break;
				}
				result = -1;
				break;
			case 156:
				result = setLanguage(label, action, extras);
				break;
			case 159:
				result = sendProfileUpdate(label, firstText, action.getIntArg(1).getValue());
				break;
			case 171:
				result = playTone(label, action, extras);
				break;
			case 172:
				result = playMorse(label, action, extras);
				break;
			case 185:
				result = loadIcon(label, action, extras);
				break;
			case 187:
				result = saveImage(label, action, extras);
				break;
			case 188:
				result = applyImageMode(label, action, extras);
				break;
			case 189:
			case 190:
			case 191:
			case 193:
				result = transformImage(label, action, extras);
				break;
			case 192:
				result = setAlarmClock(label, action.getIntArg(0).getValue(), secondText, action.getIntArg(2).getValue(),
						task.getTaskId(), task.isJsiTask() ? task.getJsiCode() : null);
				break;
			case 194:
				result = addSceneMarker(normaliseSceneName(getActionText(action, 0, task)), getIntParam(action, 1),
						action.getStringArg(2).getValue(), extras);
				break;
			case 195:
				if (!SceneElements.controlWebElement(this, getActionText(action, 0, task), getActionText(action, 1, task),
						WebViewActionType.values()[action.getIntArg(2).getValue()], resolveStringArg(action, 3, extras), extras)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 252:
				result = setLight(firstText, evaluateIntArg(action, 1, extras));
				break;
			case 254:
			case 256:
			case 258:
			case 296:
			case 301:
				result = setAudioState(code, action.getBoolArg(0).getValue());
				break;
			case 259:
				toggleSetting(action.getBoolArg(0).getValue(), "notification_light_pulse");
				break;
			case 294:
				result = setBluetoothState(label, action);
				break;
			case 295:
				{
					BluetoothAdapter adapter = getBluetoothAdapter();
					if (adapter == null) {
						reportError(1266, new Object[0]);
						break;
					}
					if (!adapter.setName(firstText)) {
						reportError(1532, new Object[]{label});
						break;
					}
					result = -1;
					break;
				}
			case 303:
			case 304:
			case 305:
			case 306:
			case 307:
			case 308:
			case 309:
			case 311:
				result = setVolume(evaluateIntArg(action, 0, extras), ActionSpecs.getAudioStream(code), action);
				break;
			case 310:
				result = setRingerMode(label, action);
				break;
			case 312:
				result = setDisplayMode(label, action);
				break;
			case 323:
				setNetworkMode(action.getIntArg(0).getValue());
				break;
			case 331:
				setAutoBrightness(action);
				break;
			case 332:
				{
					LocationManager locationManager = (LocationManager) ServiceLocator.getService(this, "location", "E", "exegps");
					if (locationManager == null) {
						TaskerLog.logError("E", ResourceUtil.getString(this, 1839, new Object[0]));
						result = -3;
						break;
					}
					int current;
					if (locationManager.isProviderEnabled("gps")) {
						current = 1;
					} else {
						current = 0;
					}
					// The state is changed only by the broadcast, and only when the resolved
					// target differs from the current provider state. Either way result stays -1.
					if (current != resolveToggle(current, action.getBoolArg(0).getValue())) {
						sendPowerWidgetBroadcast("3");
						break;
					}
					result = -1;
					break;
				}
			case 333:
				{
					int current = FileUtil.readSetting(getContentResolver(), code);
					int target = resolveToggle(current, action.getBoolArg(0).getValue());
					TaskerLog.logInfo("E", "set airplane mode from -> to " + current + " -> " + target);
					// The setting is written before the broadcast. The "state" extra is true for
					// any non-zero target.
					putIntSetting(code, target);
					Intent i = new Intent("android.intent.action.AIRPLANE_MODE");
					i.putExtra("state", target != 0);
					sendBroadcast(i);
					break;
				}
			case 341:
			case 342:
			case 343:
			case 344:
			case 345:
			case 346:
			case 347:
			case 348:
			case 349:
				result = runAction(label, code, action, extras);
				break;
			case 355:
				result = storeAtPositionChecked(label, resolveStringArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						getActionText(action, 2, task), resolveArg(action, 3), extras);
				break;
			case 356:
				result = storeAtPosition(label, resolveStringArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						action.getStringArg(2).getValue(), extras);
				break;
			case 357:
				result = clearArrayVariable(action, extras);
				break;
			case 369:
				result = processArray(action, extras);
				break;
			case 371:
				{
					// Integer argument 0 indexes ServiceActions.ACTIONS; an index outside that
					// array throws and gives -3.
					startService(new Intent(ServiceActions.ACTIONS[action.getIntArg(0).getValue()]));
					break;
				}
			case 395:
				{
					Intent intent = new Intent("com.latedroid.juicedefender.action.TOGGLE_ENABLED")
							.putExtra("enabled", action.getBoolArg(0).isOn())
							.putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name));
					TaskerLog.logInfo("E", "JD: " + intent.toString());
					TaskerLog.logExtras("JD Extras", intent);
					sendBroadcast(intent);
					break;
				}
			case 400:
				result = moveFile(label, action, extras);
				break;
			case 404:
				result = copyDirectory(label, action, extras);
				break;
			case 405:
				result = copyFile(label, action, extras);
				break;
			case 406:
				result = shredFile(label, action, extras);
				break;
			case 408:
				result = deleteFile(label, action, extras);
				break;
			case 409:
				result = makeDirectory(label, action, extras);
				break;
			case 410:
				result = writeText(label, action, extras);
				break;
			case 412:
				result = listDirectory(label, getActionText(action, 0, task), getActionText(action, 1, task),
						resolveArg(action, 2), resolveArg(action, 3), resolveStringArg(action, 4, extras),
						task.isCaller() ? task.getLogBuffer() : null, extras);
				break;
			case 415:
			case 416:
				{
					File file = getFile(firstText, label, false, true, false);
					if (file == null) {
						result = -3;
						break;
					}
					try {
						// An empty line number, or one still starting with "%", gives 0 (the line
						// after the last read). Otherwise the text is parsed, so "9" gives 9, and
						// "x" throws NumberFormatException, which reports message 672 and leaves
						// result at -1.
						readFileLines(label, code, file,
								secondText.length() != 0 && !secondText.startsWith("%") ? new Integer(secondText).intValue() : 0,
								action.getStringArg(2).getValue(), extras);
						break;
					} catch (NumberFormatException nfe) {
						reportMessage(672, new Object[]{label, action.getStringArg(0).getValue()});
						break;
					}
				}
			case 417:
				result = readFileInto(label, action, task.isCaller() ? task.getLogBuffer() : null, extras);
				break;
			case 420:
				result = zipFile(label, action, firstText, extras);
				break;
			case 422:
				result = unzipFile(label, action, firstText);
				break;
			case 423:
				result = openFilerPicker(action, action.getStringArg(0).getValue(), action.getStringArg(1).getValue());
				break;
			case 425:
				TaskerLog.logInfo("E", "do wifi");
				result = setWifiState(label, action.getBoolArg(0).getValue(), true);
				break;
			case 426:
				result = controlWifi(label, action);
				break;
			case 427:
			case 820:
				{
					putIntSetting(code, action.getIntArg(0).getValue());
					break;
				}
			case 428:
			case 429:
			case 434:
			case 435:
				{
					boolean directory;
					// The four codes form a table: 434 and 435 work on directories, 428 and 434
					// encrypt, and 429 and 435 decrypt.
					if (code != 434 && code != 435) {
						directory = false;
					} else {
						directory = true;
					}
					boolean encrypt;
					if (code != 434 && code != 428) {
						encrypt = false;
					} else {
						encrypt = true;
					}
					boolean encryptOption;
					// Boolean argument 3 matters only when encrypting; for the decrypt codes this
					// flag is always false.
					if (encrypt && action.getBoolArg(3).isOn()) {
						encryptOption = true;
					} else {
						encryptOption = false;
					}
					// The third argument is false only for 435. The fourth and fifth arguments let
					// a file through for the file codes and a directory for the directory codes.
					File file = getFile(firstText, label, code != 435, !directory, directory);
					if (file == null) {
						result = -3;
						break;
					}
					// The passphrase is forgotten afterwards whenever boolean argument 2 differs
					// from the encrypt flag. Encrypting with it off, or decrypting with it on,
					// gives clearKey 1.
					int clearKey = encrypt != action.getBoolArg(2).isOn() ? 1 : 0;
					File[] files;
					// For a directory, only files passing the filter for this direction are
					// listed. A single file is used as given when encrypting or when it already
					// tests as encrypted; otherwise its ".tec" form is used.
					if (file.isDirectory()) {
						files = file.listFiles(encrypt ? new VisibleFileFilter(this) : new HiddenFileFilter(this));
					} else {
						files = new File[1];
						if (encrypt) {
							files[0] = file;
						} else if (StreamCrypt.isEncryptedFile(file)) {
							files[0] = file;
						} else {
							files[0] = FileUtil.withExtension(file, ".tec");
						}
					}
					int needsKey = 0;
					// First pass, with the final cryptFile flag true. It stops at the first file
					// returning true and decides only whether a passphrase prompt may be needed.
					for (int idx = 0; idx < files.length; idx++) {
						if (FileUtil.cryptFile(files[idx], secondText, encrypt, encryptOption, true)) {
							needsKey = 1;
							break;
						}
					}
					// no passphrase known yet: ask for one instead of running this action
					if (needsKey != 0 && !StreamCrypt.hasKey(secondText)) {
						TaskerLog.logInfo("E", "subsitute action: enter passphrase");
						ar.substituteAction = new TaskAction(436);
						ar.substituteAction.setStringArg(0, ResourceUtil.getString(this, 560, new Object[0]));
						ar.substituteAction.setStringArg(1, secondText);
						ar.substituteAction.setBoolArg(2, encrypt);
						ar.substituteAction.setIntArg(5, 120);
						ar.substituteAction.setStringArg(4, ActionSpecs.getDefaultSceneName(436, 4));
						// The prompt is built as a code-436 action, the case that calls
						// runScene with argument indexes 5, 4 and 6. The result -2
						// marks that a substitute is attached.
						result = -2;
						break;
					}
					int failed = 0;
					// Second pass, with the final flag false. It stops at the first file that
					// fails, so later files in the list are not processed.
					for (int idx = 0; idx < files.length; idx++) {
						if (!FileUtil.cryptFile(files[idx], secondText, encrypt, encryptOption, false)) {
							failed = 1;
							break;
						}
					}
					if (failed != 0) {
						reportError(encrypt ? 1723 : 154, new Object[0]);
						result = -3;
					} else {
						result = -1;
					}
					// The passphrase is kept only when clearKey is 0 and the operation succeeded
					// or was an encryption. A failed decryption, or clearKey 1, always forgets it.
					if (clearKey == 0 && (failed == 0 || encrypt)) {
						break;
					}
					StreamCrypt.removeKey(secondText);
					break;
				}
			case 433:
				{
					setMobileData(action.getBoolArg(0).getValue());
					break;
				}
			case 436:
				result = runScene(action, 5, 4, 6, task.getPriority(), extras);
				break;
			case 437:
				StreamCrypt.removeKey(firstText);
				break;
			case 439:
				setMasterSync(action);
				break;
			case 440:
				{
					AlarmManager alarmManager = (AlarmManager) ServiceLocator.getService(this, "alarm", "E", "exetz");
					if (alarmManager != null) {
						alarmManager.setTimeZone(firstText);
						break;
					}
					// result is -1 on both paths: after setting the zone, and when the alarm
					// service is missing.
					result = -1;
					break;
				}
			case 442:
				result = sendSleepbotIntent(action.getIntArg(0).getValue() == 0, secondText);
				break;
			case 443:
				{
					int command = action.getIntArg(0).getValue();
					if (action.getBoolArg(1).isOn()) {
						toggleMediaButton(command);
						break;
					}
					musicWidgetControl(command);
					break;
				}
			case 444:
				result = runFlashlight(action, extras);
				break;
			case 445:
				result = saveFile(label, action, extras);
				break;
			case 447:
				result = setAlarmClock(label, action.getIntArg(1).getValue(), firstText, AudioManager.STREAM_NOTIFICATION, task.getExeId(), label);
				break;
			case 449:
				// Stopping and releasing happen under musicLock. The break inside the synchronized
				// block leaves the switch and releases the monitor.
				synchronized (musicLock) {
					stopMediaPlayer(this, true);
					if (action.getBoolArg(0).isOn()) {
						clearCache();
					}
					result = -1;
					break;
				}
			case 450:
				setMobileDataState(action.getBoolArg(0).isOn(), action.getBoolArg(1).isOn(), action.getBoolArg(2).isOn());
				break;
			case 451:
			case 453:
				synchronized (musicLock) {
					int n = evaluateIntArg(action, 0, extras);
					if (n == Integer.MAX_VALUE) {
						result = -3;
					} else {
						// The sentinel gives -3 without touching the player. Otherwise the first
						// seekPlayer argument is true only for code 451.
						seekPlayer(code == 451, n);
						result = -1;
					}
					break;
				}
			case 455:
				{
					result = recordAudio(label, action, extras);
					break;
				}
			case 456:
				{
					String[] actions = ResourceUtil.getStringArray(this, 45);
					sendBroadcast(new Intent(actions[action.getIntArg(0).getValue()])
							.putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name))
							.putExtra("reply", false));
					break;
				}
			case 457:
				{
					int settingId = ActionSpecs.toSettingId(action.getIntArg(0).getValue());
					SettingStore.store(this, settingId, SettingStore.parse(this, settingId, secondText));
					break;
				}
			case 458:
				{
					int index = action.getIntArg(0).getValue();
					String[] actions = ResourceUtil.getStringArray(this, 92);
					Intent intent = new Intent(actions[index]);
					// The first four entries of string array 92 are started as services; any later
					// index is launched as an activity through launchIntent.
					if (index < 4) {
						TaskerLog.logInfo("E", label + ": start service: " + intent.getAction());
						startService(intent);
						break;
					}
					TaskerLog.logInfo("E", label + ": start activity: " + intent.getAction());
					startIntent(intent);
					break;
				}
			case 459:
				startMonitor(action, extras);
				break;
			case 490:
				FileUtil.setSystemFlag(this, action.getIntArg(0).getValue() == 0);
				break;
			case 511:
				if (TorchController.isTorchSupported(this)) {
					boolean current = TorchController.isTorchOn(this);
					boolean target = resolveBooleanToggle(current, action.getBoolArg(0).getValue());
					if (target != current) {
						// setOn is called only when the resolved target differs from the current
						// state. An unsupported device leaves result at -1.
						TorchController.setTorch(this, target);
					}
					break;
				}
				result = -1;
				break;
			case 512:
				if (ModeSwitch.isSupported(this)) {
					ModeSwitch.setOn(this, action.getIntArg(0).getValue() == 0);
					break;
				}
				result = -1;
				break;
			case 513:
				sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
				break;
			case 523:
			case 525:
			case 536:
			case 538:
				result = showNotification(action, firstText, secondText, extras);
				break;
			case 543:
				result = setIdleState(action, extras);
				break;
			case 544:
				result = setPowerState(action, extras);
				break;
			case 545:
				result = setRandomInt(label, action, task, extras);
				break;
			case 546:
				result = startLocationFix(action, extras);
				break;
			case 547:
				result = setVariableFromExpr(this, label, action, true, extras);
				if (result != -1)
					TaskerLog.logWarn("E", label + ": " + action.getStringArg(0).getValue() + ": failed, not numeric ?");
				break;
			case 548:
				postTaskText(null, firstText, action.getBoolArg(1).isOn() ? 1 : 0);
				break;
			case 549:
				{
					String varName = resolveStringArg(action, 0, extras);
					if (varName == null) {
						result = -3;
						break;
					}
					VariableStore.clearVariable(this, varName, action.getBoolArg(1).isOn(), false, true, extras);
					break;
				}
			case 550:
				result = runScene(action, 4, 3, 5, task.getPriority(), extras);
				break;
			case 551:
				result = runScene(action, 3, 2, 4, task.getPriority(), extras);
				break;
			case 552:
				result = runScene(action, 7, 6, 8, task.getPriority(), extras);
				break;
			case 553:
				sendBroadcast(new Intent("com.zegoggles.smssync.BACKUP"));
				break;
			case 555:
				sendActionIntent(action.getIntArg(0).getValue(), ResourceUtil.getStringArray(this, 43), false);
				break;
			case 556:
				sendBroadcast(new Intent(BroadcastActions.ACTIONS[action.getIntArg(0).getValue()]));
				break;
			case 558:
				sendBroadcast(new Intent("org.damazio.notifier.service.UserReceiver.USER_MESSAGE")
						.putExtra("title", firstText).putExtra("description", secondText));
				break;
			case 559:
			case 699:
				{
					int speechPitch = evaluateIntArg(action, 3, extras);
					int speechRate = evaluateIntArg(action, 4, extras);
					if (speechPitch != Integer.MAX_VALUE && speechRate != Integer.MAX_VALUE) {
						// 0 means default; each step away from 5 changes the factor by 0.2
						float pitch = 1.0F + ((speechPitch == 0 ? 5.0F : speechPitch) - 5.0F) * 0.2F;
						float rate = 1.0F + ((speechRate == 0 ? 5.0F : speechRate) - 5.0F) * 0.2F;
						// The break inside this synchronized block exits the switch, so
						// setTextToSpeech's result is kept and the lines after the if are skipped.
						synchronized (speechLock) {
							result = speak(label, action, firstText, secondText, pitch, rate, extras);
							break;
						}
					}
					result = -3;
					break;
				}
			case 566:
				result = setTimeOfDay(label, evaluateIntArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						evalArg(action, 2, extras), resolveArg(action, 3));
				break;
			case 567:
				result = insertCalendarEvent(action, extras);
				break;
			case 568:
				sendActionIntent(action.getIntArg(0).getValue(), DialogModes.modes, true);
				break;
			case 590:
				result = splitVariable(action, task, extras);
				break;
			case 592:
				result = concatVariables(label, action, task, extras);
				break;
			case 595:
				result = runScene(action, 6, 5, 7, task.getPriority(), extras);
				break;
			case 596:
				result = convertVariable(label, resolveStringArg(action, 0, extras), action.getIntArg(1).getValue(),
						action.getStringArg(2).getValue(), task.isCaller() ? task.getLogBuffer() : null, extras);
				break;
			case 597:
				result = storeSubstring(label, resolveStringArg(action, 0, extras), readIntParam(this, action, 1, true, false, extras),
						readIntParam(this, action, 2, true, false, extras), action.getBoolArg(3).isOn(),
						resolveStringArg(action, 4, extras), extras);
				break;
			case 598:
				result = searchAndReplace(label, action, extras);
				break;
			case 599:
				sendActionIntent(action.getIntArg(0).getValue(), ResourceUtil.getStringArray(this, 6), false);
				break;
			case 643:
				{
					int index = action.getIntArg(0).getValue();
					String actionName = AvailabilityActions.ACTIONS[index];
					Intent intent = new Intent(actionName);
					// The availability extra is added only for index 0. Its value is read from
					// AvailabilityActions.STATES using integer argument 1.
					if (index == 0) {
						intent.putExtra("EXTRA_AVAILABILITY", AvailabilityActions.STATES[action.getIntArg(1).getValue()]);
					}
					sendBroadcast(intent);
					break;
				}
			case 657:
				synchronized (recordLock) {
					resetRecorder(true);
					result = -1;
					break;
				}
			case 664:
				result = invokeReflection(label, action, task.getExtras(), extras);
				break;
			case 665:
				{
					runFileOp(action, task.getExtras(), extras);
					break;
				}
			case 697:
				synchronized (speechLock) {
					// Stopping happens only when the engine exists and is speaking. The "shutUp"
					// event is sent only in that case, yet the result is -1 either way.
					if (tts != null && tts.isSpeaking()) {
						tts.stop();
						onSpeechCompleted("shutUp", null, false);
					}
					result = -1;
					break;
				}
			case 701:
				result = sendKeyEvent(action.getIntArg(0).getValue(), evaluateIntArg(action, 1, extras));
				break;
			case 702:
				result = typeText(expandText(action.getStringArg(0).getValue(), task), evaluateIntArg(action, 1, extras));
				break;
			case 703:
				{
					int button = action.getIntArg(0).getValue();
					// The button index picks one entry from this inline key table for the shell
					// command. An index outside 0–7 throws and becomes -3. Any non-zero shell
					// return value, or a 3-second timeout, also gives -3.
					if (Shell.exec(true, 3000L, "input keyevent " + (new int[]{4, 5, 27, 6, 82, 25, 24, 84})[button]) != 0) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 721:
			case 740:
			case 741:
			case 742:
			case 760:
			case 761:
			case 762:
			case 793:
				result = sendZoomElement(code, action, extras);
				break;
			case 731:
				restartMonitor();
				break;
			case 732:
			case 733:
			case 734:
				result = doHandlePhone(code, label, action);
				break;
			case 735:
				showContacts(action);
				break;
			case 775:
				stopPlayersByKey(firstText, false);
				break;
			case 776:
				result = setTimer(action, extras);
				break;
			case 779:
				result = cancelNotification(action, firstText);
				break;
			case 794:
			case 795:
				result = sendDisplayBroadcast(code, action, extras);
				break;
			case 804:
				{
					InputMethodManager inputManager = (InputMethodManager) ServiceLocator.getService(this, "input_method", "E", "exeimm");
					if (inputManager == null) {
						logErrorMessage(ResourceUtil.getString(this, 156, new Object[0]), new Object[0]);
						break;
					}
					inputManager.showInputMethodPicker();
					break;
				}
			case 810:
				{
					int value = evaluateIntArg(action, 0, extras);
					if (value == Integer.MAX_VALUE) {
						result = -3;
						break;
					}
					// Values below 20 are raised to 20 unless boolean argument 1 is on. For
					// example, 10 with the flag off becomes 20, and 10 with it on stays 10.
					int timeout = value < 20 && !action.getBoolArg(1).isOn() ? 20 : value;
					// The legacy flag is 1 only on SDK below 19 with boolean argument 3 on.
					int legacyFlag = FileUtil.getSdkInt() < 19 && action.getBoolArg(3).isOn() ? 1 : 0;
					// && binds tighter than ||, and putIntSetting always runs first. The result is
					// -5 whenever the legacy flag is 0, or when the write failed and boolean
					// argument 2 is off.
					if (!putIntSetting(code, timeout) && !action.getBoolArg(2).isOn() || legacyFlag == 0) {
						result = -5;
						break;
					}
					// Only on the legacy path: a successful startProxy is followed by a 200 ms
					// pause and the power-widget broadcast before reporting -1.
					if (startProxy(1, task.getPriority(), 1, action, extras)) {
						waitFor(200L);
						sendPowerWidgetBroadcast("99");
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 812:
				{
					int seconds = readIntParam(this, action, 0, true, false, extras);
					int minutes = readIntParam(this, action, 1, true, false, extras);
					int hours = readIntParam(this, action, 2, true, false, extras);
					if (seconds != Integer.MAX_VALUE && minutes != Integer.MAX_VALUE && hours != Integer.MAX_VALUE) {
						int timeoutSecs;
						if (ActionSpecs.isNeverTimeout(action)) {
							// 2147482 × 1000 = 2,147,482,000, which still fits below
							// Integer.MAX_VALUE, so the millisecond product written at 1191 stays
							// positive.
							timeoutSecs = 2147482;
						} else {
							// Seconds are summed from all three fields. For example, 0 h, 2 min
							// and 30 s give 150, written as 150000 ms.
							timeoutSecs = hours * 3600 + (minutes * 60 + seconds);
						}
						TaskerLog.logInfo("E", label + ": set to " + timeoutSecs * 1000 + "ms");
						putIntSetting(code, timeoutSecs * 1000);
						break;
					}
					result = -3;
					break;
				}
			case 815:
				result = setDisplayOption(label, action, extras);
				break;
			case 877:
				result = sendIntent(label, action, extras);
				break;
			case 888:
			case 890:
				result = incDecVariable(this, action, true, extras);
				if (result != -1)
					TaskerLog.logWarn("E", label + ": " + action.getStringArg(0).getValue() + ": failed, not numeric ?");
				break;
			case 900:
				result = runQuery(action, firstText, secondText);
				break;
			case 901:
				openAction(action);
				break;
			case 902:
				result = runCodeAction(action, extras);
				break;
			case 903:
				result = startVoiceRecognition(firstText, action.getIntArg(1).getValue(),
						evaluateIntArg(action, 2, extras), evaluateIntArg(action, 3, extras));
				break;
			case 904:
				if (!startIntentWithFlags(new Intent("android.intent.action.VOICE_COMMAND"), true)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 909:
				playSystemSound(action);
				break;
			case 910:
				updateCallLog(label, action);
				break;
			case 911:
				sendGentleAlarmBroadcast(firstText, action.getBoolArg(1).isOn());
				break;
			case 915:
				result = validateParams(action.getIntArg(0).getValue(), getActionText(action, 1, task),
						evaluateIntArg(action, 2, extras), evaluateIntArg(action, 3, extras));
				break;
			case 941:
				result = runScene(action, 2, 1, 3, task.getPriority(), extras);
				break;
			case 987:
				if (!FileUtil.launchDeviceAdmin(this)) {
					reportError(156, new Object[0]);
					result = -3;
					break;
				}
				result = -1;
				break;
			case 988:
				setCarMode(action.getBoolArg(0).getValue(), action.getBoolArg(1).isOn());
				break;
			case 989:
				setNightMode(action.getIntArg(0).getValue());
				break;
			case 999:
				result = setLight(firstText, evaluateIntArg(action, 1, extras));
				break;
			default:
				// Codes not matched above go to the plugin handler when ActionSpecs.isPluginCode
				// accepts them. Any other code is only logged and still returns -1.
				if (ActionSpecs.isPluginCode(code)) {
					result = firePluginAction(action, task, extras);
					break;
				}
				TaskerLog.logError("E", "unknown  action code: " + code);
				result = -1;
				break;
			}
		} catch (Exception e) {
			reportPrefsError(3, label, e);
			TaskerLog.logInfo("E", action.getDisplayText(getResources()));
			result = -3;
		}
		// Runs after both normal completion and the catch, so even a failed action becomes the
		// last recorded action.
		lastActionCode = code;
		lastActionTime = System.currentTimeMillis();
		ar.code = result;
		return ar;
	}

	private boolean resolveArg(TaskAction action, int index) {
		return action.getBoolArg(index).isOn();
	}

	// the brightness mode setting (the one code 808 writes) follows the toggle of boolean arg 0
	private void setAutoBrightness(TaskAction action) {
		int current = FileUtil.readSetting(getContentResolver(), 808);
		putIntSetting(808, resolveToggle(current, action.getBoolArg(0).getValue()));
	}

	// the screen saver that starts when the device idles: arg 0 is off, on or toggle
	private int setIdleState(TaskAction action, Bundle extras) {
		int wanted = evaluateIntArg(action, 0, extras);
		if (wanted == Integer.MAX_VALUE)
			return -3;
		ContentResolver cr = getContentResolver();
		int current = android.provider.Settings.Secure.getInt(cr, "screensaver_enabled", 0);
		return android.provider.Settings.Secure.putInt(cr, "screensaver_enabled", resolveToggle(current, wanted)) ? -1 : -3;
	}

	// keeps the screen on while plugged in: arg 0 is the plug mask (0 never, 1 AC, 2 USB, 3 both)
	private int setPowerState(TaskAction action, Bundle extras) {
		int mask = evaluateIntArg(action, 0, extras);
		if (mask == Integer.MAX_VALUE)
			return -3;
		return android.provider.Settings.Global.putInt(getContentResolver(),
				android.provider.Settings.Global.STAY_ON_WHILE_PLUGGED_IN, mask) ? -1 : -3;
	}

	private void restartMonitor() {
		MonitorService.setRunning(this, false);
		MonitorService.setRunning(this, true);
	}

	// immersive display: arg 0 picks none, hidden status bar, hidden navigation bar or both
	private int setDisplayOption(String label, TaskAction action, Bundle extras) {
		String[] modes = { "", "immersive.status=*", "immersive.navigation=*", "immersive.full=*" };
		int mode = evaluateIntArg(action, 0, extras);
		if (mode < 0 || mode >= modes.length) {
			TaskerLog.logWarn("E", label + ": bad display mode " + mode);
			return -3;
		}
		return android.provider.Settings.Global.putString(getContentResolver(), "policy_control", modes[mode]) ? -1 : -3;
	}

	// looks up the host in arg 0 and stores its address in the variable of arg 1
	private int runQuery(TaskAction action, String host, String varName) {
		try {
			String address = java.net.InetAddress.getByName(host).getHostAddress();
			VariableStore.storeVariable(this, varName, address, true, null, "runQuery");
			return -1;
		} catch (UnknownHostException e) {
			TaskerLog.logWarn("E", "runQuery: " + host + ": " + e.getMessage());
			return -3;
		}
	}

	// opens the URI of arg 0 with the app that views it
	private void openAction(TaskAction action) {
		if (!startIntentWithFlags(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getStringArg(0).getValue())), true))
			reportError(1197, new Object[0]);
	}

	// runs the command of arg 0 in a plain (non-root) shell; a non-zero exit gives -3
	private int runCodeAction(TaskAction action, Bundle extras) {
		String command = evalArg(action, 0, extras);
		if (command.length() == 0)
			return -3;
		return Shell.exec(false, 10000L, command) == 0 ? -1 : -3;
	}

	// plays the default sound of the type in arg 0: ringtone, notification or alarm
	private void playSystemSound(TaskAction action) {
		android.media.Ringtone tone = android.media.RingtoneManager.getRingtone(this,
				android.media.RingtoneManager.getDefaultUri(1 << action.getIntArg(0).getValue()));
		if (tone != null)
			tone.play();
	}


/**
 * Calls onTaskEvent on every listener in list order, holding the listeners lock for the whole pass
 * and returning from inside it when the iterator runs out.
 */
private void notifyListeners(int first, int second, int third)
  {
    synchronized (this.listeners)
    {
      Iterator iterator = this.listeners.iterator();
      while (true)
	if (!iterator.hasNext())
	  return;
	else
	  ((ExecutionListener)iterator.next()).onNewTask(first, second, third);
    }
  }
    

	
	/**
	 * Records a plugin's result on its task. Code 3 leaves everything pending. Any other code
	 * removes the plugin wait, merges the returned extras into the task's local variables and
	 * marks the current action OK or Err. Example: code 2 sets error code 2 and Err, ending the
	 * task if the action reports errors; code 1 sets error code 0 and OK.
	 */
	void handlePluginFinish(int resultCode, Bundle extras, Task task)
	{
		boolean change = false;
		
		synchronized (waitingKeys)
		{
			TaskerLog.debug("E", "handlePluginFinish: taskExeID: " + task.getExecutionId() + " result " + resultCode);
			if (resultCode == 3)
			{
				TaskerLog.debug("E", "pending result code");
			}
			else
			{
				// Removes the wait key built from this task's execution ID.
				removeWait(ActionSpecs.pluginName((long) task.getExecutionId()));
	
				BundleUtil2.mergeVariables(extras, task.getLocalVariables());
				
                TaskAction action = task.getCurrentAction();
                
                ActionStatus status;
				
			  
			// Example: 12 lands here because it is 10 or more, while 1 and 4 take the success
			// branch.
			if ((resultCode == 0) || (resultCode == 2) || (resultCode >= 10))
			{
			    // failure codes: 0, 2 and 10 upwards
			    TaskerLog.debug("E", "failure result code: " + resultCode);
	                task.setErrorCode(resultCode);
	                
	                status = ActionStatus.Err;
	                
	                // With no current action the task is always ended; otherwise it ends only when
	                // that action reports errors, and the task goes on.
	                if (action == null)
	                {
	                    TaskerLog.warn("E", "handlePluginFinish: no current action, exeID " + task.getExecutionId());
	                    task.setEnded(true);
	                }
	                else if (action.isReportErrors())
	                    task.setEnded(true);
			}
			else
			{
				// Codes -1, 1 and 4 count as success without a message. Any other code reaching
				// here, such as 7, is logged but still treated as success.
				if ((resultCode != 3) && (resultCode != -1) && (resultCode != 1) && (resultCode != 4))
					TaskerLog.warn("E", "unknown result code: " + resultCode);

				task.setErrorCode(0);
                
                status = ActionStatus.OK;
			}

	                if (action == null)
	                {
	                    TaskerLog.warn("E", "handlePluginFinish: no current action, index " + task.getCurrentIndex());
	                }
	                else action.setOwner(status);
	                change = true; // work thread has to pick up the result
			}
		}
        
		// Called after the synchronized block, so the work thread is woken only once this thread
		// has released waitingKeys.
		if (change) kickWorkThread();
	}

	 /**
	  * Logs the code and the exception text as an error event, and the full throwable under a tag
	  * built from the key.
	  */
	 void reportPrefsError(int code, String key, Exception exception)
	  {
	    logEvent(true, "code " + code + ": " + exception.toString(), new Object[0]);
	    TaskerLog.logErrorThrowable("E", "prefsException/" + key, exception);
	  }

/**
 * Looks up the message resource with no format arguments and passes args to logEvent alongside it.
 */
private void reportError(int resId, Object... args)
	  {
	    logEvent(true, ResourceUtil.getString(this, resId, new Object[0]), args);
	  }
    
/**
 * Sends actions[index] either as an activity start through startIntent or as a plain broadcast;
 * index must lie within the array.
 */
private void sendActionIntent(int index, String[] actions, boolean activity)
{
    Intent intent = new Intent(actions[index]);

    if (activity)
    {
        TaskerLog.debug("E", "send: (activity) " + actions[index]);
        startIntentWithFlags(intent, true);
    }
    else
    {
        TaskerLog.debug("E", "send (receiver): " + actions[index]);
        sendBroadcast(intent);
    }
}    
    
    /**
     * Sends one media-button KeyEvent, built with a repeat count of 0, as an ordered broadcast, so
     * receivers get it in priority order.
     */
    private void sendMediaKey(long lastEventTime, long currentTime, int currentKeyAction, int code, int keyRepeat)
    {
        int repeat = 0;
        TaskerLog.debug("E", "rep: " + repeat);
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON", null);
        intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(lastEventTime, currentTime, currentKeyAction, code, repeat));
        sendOrderedBroadcast(intent, null);
    }	
    
    /**
     * Adds the elapsed time to the current action of each running task,
     * only of those with the given execution IDs if forceFlags isn't null.
     */
private void addElapsedToTasks(long elapsed, int[] forceFlags)
{        
    synchronized (tasks)
    {
        for (final Task task : (List<Task>) tasks)
        {
            // Finished tasks are skipped even when their ID is listed in forceFlags.
            if (task.isFinished()) continue;

            if (forceFlags != null)
                if (FileUtil.indexOf(task.getExecutionId(), forceFlags) == -1)
                    continue;

            // A task with no current action gets no elapsed time added.
            TaskAction current = task.getCurrentAction();
            if (current != null)
                current.addElapsed(elapsed);
        }
    }
}
	    	
	/**
	 * A notification with a stored entry in the notification prefs is cancelled from that stored
	 * string and the entry removed; otherwise it is cancelled by ID alone. commit writes
	 * synchronously, so the entry is gone before the method returns.
	 */
	private void cancelNotification(NotificationManager notifMan, int which)
	{
		if (hasNotificationPackage(which))
		{
			NotificationHelper.cancel(this, getGroupPrefs().getString(String.valueOf(which), null), which);
			getGroupPrefs().edit().remove(String.valueOf(which)).commit();
		}
		else notifMan.cancel(which);
	}

    
    /**
     * Polls every 100 ms until the adapter's on/off state matches wantedState, timeToLeave is set,
     * or more than 10 seconds pass. All three ways out return the same, so a caller can't tell a
     * timeout from success.
     */
    private void waitForBluetoothState(BluetoothAdapter btAdapter, int wantedState)
    {
        long startTime = System.currentTimeMillis();
        TaskerLog.debug("E", "wait for BT state " + wantedState);
        boolean done = false;
        while (!done)
        {
            if (timeToLeave)
                done = true;
            else 
            {
                // isEnabled is read as STATE_ON and anything else as STATE_OFF, so any other
                // wanted state never matches and waits out the full 10 seconds.
                done = btAdapter.
                isEnabled() ? BluetoothAdapter.STATE_ON == wantedState : BluetoothAdapter.STATE_OFF == wantedState;

                if (!done) 
                {
                    if (System.currentTimeMillis() - startTime > 10000L)
                        done = true;
                    else 
                        waitFor(100L);
                }
            }
        }        
                
        TaskerLog.debug("E", "done");
    }    
    
    
    /**
     * Resets by setting the proxy state to None with no value.
     */
    public static void resetService(Context context)
    {
    	signalProxyExit(ProxyState.None, null);
    }
    
    /**
     * Marks a start as in flight, takes a wake lock and starts the service with the intent;
     * handleStart clears the flag when the intent arrives. The lock is acquired before
     * startService, so it is already held by the time the service starts.
     */
    public static void queueIntent(Context context, Intent intent)
    {
        synchronized(startPending)
        { 
        	startPending = true;

        	LockManager.acquire(context, "E", true, false);

        	context.startService(intent);
    	}
    }
    
    
 /**
  * The task name goes into the data URI under the task scheme; output is encoded with
  * StringEncoder and left out when null.
  */
 public static void broadcastTaskComplete(Context context, String name, String output, boolean success)
  {
    Intent intent = new Intent("net.ixletro.android.tasker.ACTION_TASK_COMPLETE");
    intent.setData(Uri.fromParts("task", name, null));
    intent.putExtra("success", success);
    if (output != null)
      intent.putExtra("output", StringEncoder.encode(output));
      
    context.sendBroadcast(intent);
  }    
    
	
	/**
	 * Builds the start intent and hands it to queueIntent, so running a task always goes through
	 * the service rather than running on the caller's thread.
	 */
	public static void runTask(Context context, Task task, int additionalFlags, int initialDataSource, int perfFlags, final String originator, final List paramList2, final String paramString2, final Bundle paramBundle)
	{
		Intent intent = buildTaskIntent(context, task, additionalFlags, -1, perfFlags, originator, paramList2, paramString2, paramBundle);
		queueIntent(context, intent);
	}
	

	/**
	 * Maps frunNow to the flag 1 or 0 and passes context_source as the string parameter; the other
	 * optional values go as null or -1.
	 */
	public static void runTaskWithList(Context context, Task task, List context_data_items, String context_source, boolean frunNow)
	{
		runTask(context, task, frunNow ? 1 : 0, -1, -1, null, null, context_source, null);
	}
	
	/**
	 * Does nothing when there is no player. Otherwise it stops the player if playing, then either
	 * releases it and clears the static field or resets it for reuse, and tells VariableStore that
	 * media stopped. loadScriptFile calls it while holding musicLock.
	 */
	private static void stopMediaPlayer(Context context, boolean release)
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			if (release)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			else
				mediaPlayer.reset();
			VariableStore.updateTaskerPlaying(context, true);
		}
	}
	

	/**
	 * Same as runActionsWithOptions with no communication data, source, bundle or originator.
	 */
	public static void runActions(Context context, TaskAction[] actions, int maxPriority, boolean startNow)
	{
		runActionsWithOptions(context, actions, maxPriority, startNow, null, null, null, null);
	}
	
	/**
	 * Wraps the actions in a new task at the given priority, skipping null entries, then runs it.
	 * Example: [a, null, b] gives a two-action task; if every entry is null nothing is queued and
	 * a warning is logged.
	 */
	public static void runActionsWithOptions(Context context, TaskAction[] actions, int maxPriority, boolean startNow, List contextCommunicationData, String contextSource, Bundle bundle, String originator)
	{
		Task task = DataStore.newTask();
		task.setPriority(maxPriority + 0);
		for (int i = 0; i < actions.length; i++)
		{
			TaskAction action = actions[i];
			if (action == null)
			{
			    TaskerLog.warn("E", "lass: skipping null action index " + i);
			    continue;
			}
			task.addAction(action);
		}
        
		if (task.getActionCount() > 0)
		{
			runTask(context, task, startNow ? 1 : 0, -1, -1, originator, contextCommunicationData, contextSource, bundle);
		}
		else
			TaskerLog.warn("E", "lass: no actions to execute");
	}	
	
	/**
	 * Always runs at priority 5 and starts at once.
	 */
	public static void runActionsDefault(Context context, TaskAction[] actions, boolean b)
	{
	runActionsWithOptions(context, actions, 5, true, null, null, null, null);
	}
	
	
    /**
     * Handles one start request under the tasks lock. It clears the in-flight flag and routes the
     * intent by its action. Then, if no task is queued and no client is bound, it asks
     * stopStartIdWait to stop for this ID and sets timeToLeave only when that call agrees.
     */
    private void handleStart(Intent intent, int startId)
    {
        synchronized (tasks)
        {
            // Pairs with queueIntent, which sets the flag before calling startService.
            startPending = false;

            TaskerLog.debug("E", "++++ on start, ID: " + startId);

            // A null intent still reaches the empty-queue check below, so the service can stop.
            if (intent == null)
                TaskerLog.debug("E", "onStart: null intent");
            else
            {
                String action = intent.getAction();
                // Wait alarms only wake the work thread, and voice and plugin results go to their
                // own handlers; any other intent is read as task extras.
                if (action != null && action.equals("net.ixletro.android.tasker.WILLYUM"))
                {
                    TaskerLog.debug("E", "got wait alarm ");
                    kickWorkThread();
                }
                else if (action != null && action.equals("net.ixletro.android.tasker.RECCY"))
                    handleVoiceResults(intent);
                else if (action != null && action.equals("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED"))
                    handlePluginFinish(intent);
                else
                {
                    Bundle extras = intent.getExtras();
                    if (extras == null)
                        TaskerLog.debug("E", "onStart: null extras");
                    else
                        handleNewTask(extras, true);
                }
            }
            
            // Runs after routing, so a task just queued from the extras keeps the service alive.
            if (tasks.size() == 0)
            {
                if (hasBoundClients())
                    TaskerLog.debug("E", "queue empty but not stopping, have bound client(s)");
                else
                {
                    TaskerLog.debug("E", "onStart: queue empty, stop self " + startId);

                    // A false result means a newer start request is pending, so the service stays
                    // up for it.
                    if (!stopSelfSafely(startId))
                        TaskerLog.debug("E", "onStart: queue empty but not stopping, new intent waiting");
                    else
                    {
                        TaskerLog.debug("E", "nothing waiting set timeToLeave");
                        timeToLeave = true;
                    }
                }
            }
            lastStartId = startId;


            TaskerLog.debug("E", "onstart done: " + startId);
        }


    } 
    

// spec is "key:value"; the value's type is taken from its form (L suffix long, D suffix double)
static private void addExtraFromString (Intent intent, String spec)
{
    String val = null;
    String type = null;
	
	// Splits on the first colon only, so the value may hold colons: 'k:a:b' gives key k and value
	// a:b.
	String[] parts = spec.split(":", 2);
	if (parts.length == 2)
	{
	    String key = parts[0].trim();
	    val = parts[1].trim();
		if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(val)))
		{
		    // Types are tried in the order int, boolean, float, long, double, string. Example: '5'
		    // becomes int 5, 'true' boolean, '2.5' float, '7L' long 7, '2.5D' double and 'abc'
		    // string.
		    if (!(val.endsWith("L")))    
		    {
		        try
		        {
		            intent.putExtra(key, Integer.valueOf(val).intValue());
		            type = "int";
		        }
		        catch (Exception ignored) {}
		    }
		    
		    // The match is case-sensitive, so 'True' fails here and, failing the numeric parses
		    // too, ends up a string.
		    if ((type == null) && ((val.equals("true")) || (val.equals("false"))))
		    {
		        intent.putExtra(key, Boolean.valueOf(val).booleanValue());
		        type = "bool";
		    }
		    
		    // The D check matters because Float.valueOf itself accepts a trailing d or D; without
		    // it '2.5D' would become a float. A lowercase '2.5d' still does.
		    if ((type == null) && !(val.endsWith("D")))
		    {
		        try
		        {
		            intent.putExtra(key, Float.valueOf(val).floatValue());
		            type = "float";                 
		        }
		        catch (Exception ignored) {}
		    }
		    
		    // Long and double drop the one-letter suffix before parsing; a value such as 'xL' that
		    // still fails falls through to a string.
		    if ((type == null) && (val.endsWith("L")))
            {
                try
                {
                    intent.putExtra(key, Long.parseLong(val.substring(0, val.length() - 1)));
                    type = "long";
                }
                catch (NumberFormatException ignored) {}
            }


		    
		    if ((type == null) && (val.endsWith("D")))
            {
                try
                {
                    intent.putExtra(key, Double.parseDouble(val.substring(0, val.length() - 1)));
                    type = "double";
                }
                catch (NumberFormatException ignored) {}
            }

		    if (type == null)
		    {
		        intent.putExtra(key, val);
		        type = "string";
		    }
		    
	        TaskerLog.debug("E", "added " + type + " extra: " + key + "/" + val);
		}
		else TaskerLog.error("E", "action/component intent: empty extra key/val");
	}
	else TaskerLog.warn("E", "ignoring bad extra format: " + spec);
}
	


    /**
     * Waits up to ten seconds for the wifi state, or the wifi tether state if ap is set,
     * to reach the wanted state.
     */
private void waitForWifiState(WifiManager wifiMan, int wantedState, boolean ap)
{
    long sp = System.currentTimeMillis();
    if (ap) 
        TaskerLog.debug("E", "wait for wifi tether state " + wantedState);
    else 
        TaskerLog.debug("E", "wait for wifi state " + wantedState);
    boolean done = false;
    while (!done)
    {
        // Checked before every poll; the 10-second limit counts from entry, and polling happens
        // every 200 ms.
        if (timeToLeave) 
            break;
        else if (System.currentTimeMillis() - sp >= 10000L) 
            break;
        else 
        {
            int current = ap ? WifiUtil.getApState(wifiMan) : wifiMan.getWifiState();
            done = (current == wantedState);

            if (!done) waitFor(200L);
        }
    }

    // done is only true after a matching read, so the log tells success apart from a timeout or
    // timeToLeave.
    if (done)
        TaskerLog.debug("E", "ap: " + ap + ", got wanted state " + wantedState);
    else
        TaskerLog.debug("E", "timout/timetoleave");
}
	


public static void addPendingTask(String s)
{

    synchronized (activeIds)
    {
        activeIds.add(s);
    }
}
	
	
/**
 * Registers a wait key with an expiry from futureMillis(time). A key already present keeps its
 * original expiry, so repeating a wait never extends it.
 */
private void addWaitType(String type, int time)
{
    TaskerLog.debug("E", "add wait type " + type + " time " + time);
    if (waitingKeys.contains(type))
    {
        TaskerLog.warn("E", "already waiting for " + type);
    }
    else
    {
        waitingKeys.add(type);
        expiryMap.put(type, futureMillis(time));
    }
    TaskerLog.debug("E", "add wait type " + type + " done");
}
  /**
   * Reads one non-empty line into varName, or in paragraph mode (action code 416) a run of
   * non-empty lines up to an empty one. lineNumber 0 means the one after the last read from this
   * file, as kept per file in the static cache. Empty lines are never counted.
   */
  private void readFileLines(String taskName, int actionCode, File file, int lineNumber, String varName, Bundle localVars)
  {
    String line = null;
    StringBuilder builder = null;
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      boolean newLine = true;
   	int n = 0; // line number
      
      if (lineNumber == 0)
      {
      	// auto: use number 1 higher than last
      	if (cache.containsKey(file))
      		lineNumber = 1 + ((Integer)cache.get(file)).intValue(); // last line number cache hit
      	else 	lineNumber = 1;
      }
      
      boolean done = false;
      while (!done)
      {
	        line = reader.readLine();
            if (line == null)
              	done = true;
            else if (line.length() > 0)
            {

            	// In paragraph mode newLine stays false until an empty line, so n counts
            	// paragraphs, not lines. Example, lineNumber 2 over 'a','b','','c','d': 'a' starts
            	// paragraph 1, 'c' starts paragraph 2, and the result is 'c\nd'.
            	if ((newLine == true) &&
            		(++n == lineNumber))
            			builder = new StringBuilder(1024);
      
              if (builder != null)
              {
                builder.append(line.trim());
                builder.append("\n");
              }
              if (actionCode == 416)	// paragraph mode: read on until an empty line
              	newLine = false;      
            }
            else newLine = true;
            	
            // Once collecting, reading stops at the first point newLine is true: right after the
            // line in line mode, at the next empty line in paragraph mode. End of file also stops
            // it.
            if ((builder != null) && (newLine == true))
              done = true;
	    }

      reader.close();
      // No matching line sets the variable to EOF.
      if (builder == null)
        runTaskEvent(varName, "EOF", localVars, taskName);
      else
      {
        cache.put(file, Integer.valueOf(n));
        runTaskEvent(varName, builder.toString().trim(), localVars, taskName);
      }
    }
    catch (FileNotFoundException fileNotFound)
    {
      reportMessage(216, new Object[] { taskName, file.toString() });
    }
    catch (IOException ioException)
    {
      reportMessage(1055, new Object[] { taskName, file.toString() });
    }
    if ((line == null) && (builder == null))
      cache.remove(file);
  }  

/**
 * Hands title, text and length to the handler as a bundle; text is cut to at most 4095 characters.
 */
private void postTaskText(String title, String text, int length)
{
    Message message = this.handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putString("ti", title);
    bundle.putString("tx", text.substring(0, Math.min(text.length(), 4095)));   
    bundle.putInt("l", length);
    message.setData(bundle);
    this.handler.sendMessage(message);
}

/**
 * Both task-event helpers set the variable through VariableStore and differ only in where the
 * local variable bundle comes from.
 */
private void runTaskEvent(String name, String value, Bundle vars, String caller)
{
    VariableStore.storeVariable(this, name, value, true, vars, caller);
}

private void runTaskEventForAction(String name, String value, Task task, String caller)
{
    VariableStore.storeVariable(this, name, value, true, task.getLocalVariables(), caller);
}

  /**
   * Plays a list of files. If the resolved file equals tempFile the current list is reused, and
   * once counter has reached its size the cache is cleared and the player released. Any other file
   * builds a new list, and if it is not empty the playback state is reset for it.
   */
  private void loadScriptFile(String task_name, String path, TaskAction action, Bundle contextBundle)
  {
    File file = getFile(path, task_name, true, false, true);
    if (file == null) {
      reportMessage(1956, new Object[] { task_name, path });
    } else {
      synchronized (musicLock) {
        if ((tempFile != null) && (tempFile.equals(file))) {
          // counter equal to the list size means playback has reached the end, so this repeat
          // request stops it instead of playing on.
          if (counter == pendingTasks.size()) {
            clearCache();
            synchronized (musicLock) {
              stopMediaPlayer(this, true);
            }
          }
        } else {
          try {
            Integer loops = evaluateIntArg(action, 5, contextBundle);
            if (loops != null) {
              boolean random = action.getBoolArg(3).isTrue();
              // The limit given to listFiles is Integer.MAX_VALUE when loops is 0 or random order
              // is set, else loops. Example: loops 3 in order lists at most 3 files, while loops 3
              // random lists all and trims below.
              pendingTasks = CommonUtil.listFiles(file, action.getBoolArg(1).isTrue(), action.getBoolArg(2).isTrue(), loops.intValue() != 0 ? random ? Integer.MAX_VALUE : loops.intValue() : Integer.MAX_VALUE, 0);
              // random order: drop random entries until the wanted count remains
              if ((random) && (loops.intValue() > 0)) {
                Random r = new Random();
                while (pendingTasks.size() > loops.intValue())
                  pendingTasks.remove(r.nextInt(pendingTasks.size()));
              }
            }
          } catch (OutOfMemoryError e) {
            reportMessage(884, new Object[] { task_name });
          }
          // If loops was null or memory ran out, pendingTasks keeps its earlier value. An empty
          // list reports an error and leaves tempFile as it was.
          if (pendingTasks != null) {
            if (pendingTasks.size() == 0) {
              reportError(713, new Object[] { file });
            } else {
              tempFile = file;
              running = action.getBoolArg(3).isTrue();
              activeCount = -1;
              paused = action.getBoolArg(4).isTrue();
              counter = 0;
            }
          }
        }
        // Any list still loaded, whether just built or from an earlier call, is played.
        if (tempFile != null) {
          playTrack();
        }
      }
    }
  }

/**
 * With no alarm name the broadcast sets power through the power extra; with a name it enables or
 * disables that alarm. The intent is logged before sending.
 */
private void sendGentleAlarmBroadcast(String alarmName, boolean enable)
{
  Intent intent;
  if (TextUtils.isEmpty(alarmName)) {
    intent = new Intent("com.mobitobi.android.gentlealarm.POWER");
    intent.putExtra("power", enable);
  } else {
    intent = new Intent("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
    intent.putExtra("enable", enable);
    intent.putExtra("name", alarmName);
  }
  TaskerLog.logIntent(intent.getAction(), intent);
  sendBroadcast(intent);
}
  
  
/**
 * Launches a script from the sl4a/scripts folder on external storage through the scripting app's
 * launcher activity, in the foreground or background. A missing file reports an error instead.
 */
private void launchScript(String scriptName, boolean foreground, String varSpec, Bundle localVars)
{
    File scriptDir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
    File scriptFile = new File(scriptDir, scriptName);
    if (scriptFile.exists())
    {
        Intent intent = new Intent(foreground ? "com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT" : "com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
        intent.setComponent(new ComponentName("com.googlecode.android_scripting", "com.googlecode.android_scripting.activity.ScriptingLayerServiceLauncher"));
        intent.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", scriptFile.toString());
        TaskerLog.debug("E", "ACTION: " + intent.getAction());
        TaskerLog.debug("E", "COMPONENT: " + intent.getComponent().toString());    
        TaskerLog.debug("E", "EXTRA SCRIPT KEY/PATH: com.googlecode.android_scripting.extra.SCRIPT_PATH / " + scriptFile);

        // pass the listed variables to the script as string extras
        if (!TextUtils.isEmpty(varSpec))
        {
            // varSpec is a comma-separated list of variable names; each one with a value goes in
            // as a string extra under its own trimmed name, and unset ones are skipped.
            String[] names = varSpec.split(",");
            if (FileUtil.isEmpty((Object[]) names))
                TaskerLog.warn("E", "couldn't get any variable definitions from spec");
            else
                for (String name : names)
                {
                    String variable = name.trim();
                    String val = VariableStore.getValueOrDefault(this, variable, null, true, localVars);
                    if (val == null) continue;
                    TaskerLog.debug("E", "EXTRA: VAR: " + variable + " value: |" + val + "|");
                    intent.putExtra(variable, val);
                }
        }
        startIntentWithFlags(intent, true);
    }
    else
        reportError(1179, new Object[] { scriptName });
}

private void logErrorMessage(String message, Object... args)
{
	logEvent(true, message, args);
}

/**
 * Calls onActionEvent on each listener while holding the listeners lock.
 */
void notifyActionEvent(int first, int second, int third, int fourth)
{
    synchronized (listeners)
    {
        for (ExecutionListener listener : (List<ExecutionListener>) listeners)
            listener.onActionStarted(first, second, third, fourth);
    }
}

/**
 * Reports a finished action and its status to every listener while holding the listeners lock.
 */
void notifyActionFinished(int first, int second, int third, ActionStatus status, int fourth, int fifth)
{
    synchronized (listeners)
    {
        for (ExecutionListener listener : (List<ExecutionListener>) listeners)
            listener.onActionFinished(first, second, third, status, fifth);
    }
}

/**
 * Walks back to the action with code 39 that opens the current block, counting 40 codes so nested
 * blocks are passed over, and resets each action it steps across. It stops at the start when
 * getPrevActionCode returns -1. Example, codes [39, 39, x, 40, y] from y: 40 raises depth to 2, x
 * is passed, index 1 drops it to 1, index 0 to 0.
 */
private static void skipToStartOfBlock(Task task, int tIf, int tElse, boolean setNewState)
{
    
    TaskerLog.debug("E", new StringBuilder().append("skipToStartOfBlock, ").append(39).toString());

    int depth = 1;
    while (true)
    {
        int code = task.getPrevActionCode();
        if (code == 40) depth++;
        else if (code == 39)
        {
            // The matching opener is stepped onto but not reset.
            if (--depth == 0)
                {
                    task.retreatAction();
                    return;
                }
        }
        else if (code == -1)
            return;
        task.retreatAction();
        task.getCurrentAction().reset();
    }
}
  
/* sets the state of the first action of the block before position posActionE */
        private static void setIfElseState(Task task, int posActionE, boolean state)
{
    // An empty result means no block header was found, which is logged instead of setting any
    // state.
    final List actions = task.getBlockActions(posActionE, false, false, true);
    if (actions.isEmpty())
    {
        TaskerLog.error("E", "task " + "position " + posActionE + ": else without header if");
    }
    else ((TaskAction)actions.get(0)).setActive(state);
}


/**
 * Walks forward from the current action, counting nested tIf codes. It stops on the matching
 * tEndIf, just before a tElse at depth 1, or at the last action when getNextActionCode returns -1.
 * Example from tIf over [tIf, a, tIf, b, tEndIf, tElse]: the inner tEndIf brings depth back to 1,
 * then it stops on that tEndIf before the tElse.
 */
static void skipToEndOfBlock(Task task, int tIf, int tElse, int tEndIf, boolean forElse)
{
    int depth = 1;

    while (true)
    {
        int code = task.getNextActionCode();
        if (code == tIf)
            depth++;
        else if (code == tEndIf)
        {
            if (--depth == 0)
                {
                    task.advanceAction();
                    TaskerLog.debug("E", "skipToEndOfBlock, " + tIf + ", new action " + task.getCurrentIndex());
                    return;
                }
        }
        else if (((code == tElse) && (depth == 1)) || (code == -1))
        {
            TaskerLog.debug("E", "skipToEndOfBlock, " + tIf + ", new action " + task.getCurrentIndex());
            return;
        }
        task.advanceAction();

        // With forElse set, each action stepped onto is reset, except a matching tEndIf, which
        // returns first.
        if (forElse)
        {
            TaskerLog.debug("E", "in-between action: " + code + ": clear state");
            task.getCurrentAction().reset();
        }
    }
}


private void addRunLogEntry(Task task, RunLogEntry entry)
{
    RunLog.addEntry(this, prefs, entry, task);
}
  
/**
 * Polls in chunkMillis steps until timeToLeave, the player reports finished, or its duration has
 * passed since entry. The check comes before each wait, so it can run up to one chunk past the
 * duration.
 */
private void waitUntil(TonePlayer player, long chunkMillis)
{
    long totalMillis = player.getDuration();
    long startTime = System.currentTimeMillis();

    while (true)
    {
        if (timeToLeave) break;
        if (player.isFinished()) break;
        if (System.currentTimeMillis() >= startTime + totalMillis) 
            break;
        
        waitFor(chunkMillis);
    }
}


/**
 * Maps the first int argument to two flags: 0 gives on only, 1 off only, 2 both, and any other
 * value neither. Both go to updateLocationListeners.
 */
private void applyActionResult(TaskAction action)
{
        int setting = action.getIntArg(0).getValue();

        boolean on =
            (setting == 0) ||
            (setting == 2);

        boolean off =
            (setting == 1) ||
            (setting == 2);

        updateLocationListeners(on, off, true, true);
}

/**
 * Adds one button per list item when the device supports notification actions. A button with a
 * task gets a broadcast PendingIntent to the internal static receiver. The intent carries the
 * button's action packed as a one-action task and, when a bundle is given, the local variables
 * that action names.
 */
private void addNotificationActions(TaskAction action, Notification.Builder builder, int i, boolean withExpandIcon, Bundle bundle)
{
    if (action.hasButtons())
        if (DeviceInfo.supportsNotificationActions())
        {
            List buttons = action.getButtons();
            for (int b =0; b < buttons.size(); b++)
            {
                ListItem button = (ListItem)buttons.get(b);
                // Buttons without a task are added with a null intent.
                PendingIntent intent = null;

                if (button.hasTask())
                {
                    String name = AppInfo.getPackage() + ".ReceiverStaticInternal";
                    Intent ai = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    ai.setClassName(getPackageName(), name);

                    if (bundle != null)
                       ai.putExtra("lvars", CommonUtil.filterBundle(bundle, action.getVariableNames()));

                    Task buttonTask = DataStore.newTask();
                    buttonTask.addAction(button.getAction());
                    ai.putExtra("mcro", buttonTask.pack(0).toBundle());

                    // request code unique per notification and button
                    int code = i * 3 + 90000 + b;
                    
                    // The code also goes into the data URI because PendingIntents that differ only
                    // in extras match each other, and FLAG_UPDATE_CURRENT would then overwrite the
                    // earlier button's extras.
                    ai.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(code), null));

                    intent = PendingIntent.getBroadcast(this, code, ai, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                
                IconSource ibutton = button.getIcon();
                    
                // Kid.isActive decides how the icon is loaded; the label is expanded with the
                // bundle's variables, or left null when the button has none.
                DeviceInfo.addAction(
                				builder, 
                				Kid.checkNotTaskerBuild(this) ? ibutton.loadIcon(this, AppInfo.getPackage()) : ibutton.load(this),
                				button.hasLabel() ? VariableStore.resolveVariables(this, button.getLabel(), false, false, true, bundle) : null,
                										intent);
                if (withExpandIcon)
                    builder.setLargeIcon(
                						BitmapFactory.decodeResource(
                								getResources(), 
                								net.ixletro.android.tasker.R.drawable.hd_zzz_note_navigation_expand)
                						); 
           } 
        } 
} 

	public static void signalProxyExit(ProxyState state, Bundle activityExit)
	{
		// The result, the extras and the cleared flag are written under one lock, so a reader
		// holding activeLock never sees the flag cleared without the result; setProxyActive takes
		// the same monitor again, which Java allows because monitors are reentrant.
		synchronized (activeLock)
		{
			TaskerLog.logInfo("E", "signalProxyExit, result: " + state.toString());
			currentState = state;
			pendingExtras = activityExit;
			setProxyActive(false, "signalProxyExit");
		}
	}

	/**
	 * notes maps a MIDI note number to the time in milliseconds when it should stop. For example,
	 * with {60:1000, 64:1500} and now 1200, only note 60 is turned off and removed. Passing
	 * Long.MAX_VALUE as now stops every note. A null m still clears the map and logs, but sends
	 * nothing.
	 */
	private static void releaseExpiredNotes(MidiOutput m, int unitId, int channel, int velocity, long now, HashMap notes)
	{
		// Keys are copied to an array first because the loop removes entries; removing while
		// iterating the live key set would throw ConcurrentModificationException.
		Object[] nos = notes.keySet().toArray();
		for (Object noObj : nos)
		{
			int no = (Integer)noObj;
			long length = (Long)notes.get(no);
			if (length <= now)
			{
				notes.remove(no);
				TaskerLog.logInfo("E", "midi channel " + channel + " stop note " + no);
				if (m != null)
					m.noteOff(unitId, channel, no, velocity);
			}
		}
	}
	
	/**
	 * Index 0 of the parsed values goes to controller 0 (bank select MSB), index 1 to controller
	 * 32 (bank select LSB), and any later index becomes a program change. Entries of -1 are
	 * skipped, so a spec can leave part of the bank or program unchanged.
	 */
	private static void setMidiChannelVoice(MidiOutput m, int unitId, int channel, String voiceSpec)
	{
		// bank MSB, bank LSB, then program
		Integer[] vals = TextFormatter.parseVoice(voiceSpec);
		if (vals == null)
			return;

		for (int i=0; i<vals.length; i++)
		{
			int val = vals[i];
			if (val == -1)
				continue;
			
			if (i == 0)
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " msb to " + val);
				if (m != null)
					m.controlChange(unitId, channel, 0, val);
			}
			else if (i == 1)
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " lsb to " + val);
				if (m != null)
					m.controlChange(unitId, channel, 32, val);
			}
			else
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " program to " + val);
				if (m != null)
					m.programChange(unitId, channel, val);
			}
		}
	}
	
	private void logResource(boolean isError, int resId, Object... args)
	{
		// Looks up the resource text and hands it to logEvent as the format string.
		logEvent(isError, ResourceUtil.getString(this, resId, new Object[0]), args);
	}
	
	private static void setProxyActive(boolean onOff, String caller)
	{
		// Only the write is locked; the log line runs after the lock is released.
		synchronized (activeLock)
		{
			proxyActive = onOff;
		}
		TaskerLog.logInfo("E", "set proxy: " + onOff + " (" + caller + ")");
	}
	
	private void logEvent(boolean isError, String base, Object... args)
	{
		// A period is appended to the base text before the arguments are formatted in.
		String s = FileUtil.format(base + ".", args);
		// Errors are also posted as task text unless the tEnable preference is false; a missing
		// preference counts as true.
		if (isError && prefs.getBoolean("tEnable", true))
			postTaskText(ResourceUtil.getString(this, 1248, new Object[0]), s, 1);
		TaskerLog.logConditionalError("E", isError, s);
	}

	private void setMobileDataState(boolean onOff, boolean roaming, boolean showNotification)
	{
		// Sends a change request to an external app; the roaming argument becomes the MMS-state
		// extra and onOff the main target state, each as 1 or 0.
		Intent apndroidIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", roaming ? 1 : 0);
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", onOff ? 1 : 0);
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showNotification);
	
		// A false result from starting the activity is taken to mean that the receiving app is not
		// installed, and only a warning is logged.
		if (!startIntentWithFlags(apndroidIntent, true))
			TaskerLog.logWarn("E", "Mobile Data: APNDroid not installed");
	}

	/**
	 * network acts on the network listener and off on the GPS listener. remove unregisters the
	 * listener and nulls the static field, so a repeat call finds nothing to remove; clear resets
	 * netFixActive on the network side and gpsFixActive on the GPS side. All of this runs under
	 * locationLock.
	 */
	void updateLocationListeners(boolean off, boolean network, boolean remove, boolean clear)
	{
		synchronized (locationLock)
		{
			LocationManager lm = (LocationManager)ServiceLocator.getSystemService(this, "location", "E", "sgf");
				
			if (network)
			{
				if (remove && locationListener != null)
				{
					TaskerLog.logInfo("E", "remove Net listener");
					lm.removeUpdates(locationListener);
					locationListener = null;
				}

				if (clear)
					netFixActive = false;
			}
			
			if (off)
			{
				if (remove && gpsListener != null)
				{
					TaskerLog.logInfo("E", "remove GPS listener");
					lm.removeUpdates(gpsListener);
					gpsListener = null;
				}

				if (clear)
					gpsFixActive = false;
			}
		}
	}
	
	/**
	 * Refuses to start while a proxy is already active. Proxy ids 0, 1 and 3 map to activity
	 * classes; any other id fails. The action is packed to XML and passed as the aci extra, and
	 * the returned value reports whether the activity was started.
	 */
	private boolean startProxy(int proxyId, int proxyFlags, int maxWaitSecs, TaskAction action, Bundle activityEnterVars)
	{
		boolean ok = true;
		
		PackedData packedAci = action.toXmlNode(0);

		Intent intent = null;
		
		if (isActive())
		{
			TaskerLog.logError("E", "startProxy: already running.. ");
			ok = false;
		}
		else
		{
			Class proxyClass = null;
			switch (proxyId)
			{
				case 0:
					proxyClass = CameraProxy.class;
					break;
				case 1:
					proxyClass = ProxyTransparent.class;
					break;
				case 3:
					proxyClass = CameraProxyDiscrete.class;
					break;
				default:
					TaskerLog.logError("E", "startProxy: bad proxy type: " + proxyId);
					break;
			}
			
			String proxyName = proxyClass == null ? "unknown" : proxyClass.getSimpleName(); 
			
			if (proxyClass != null)
			{
				intent = new Intent(this, proxyClass);
				intent.putExtra("aci", packedAci.getPacked());
				intent.putExtra("flags", 0);
				intent.putExtra("pri", proxyFlags);

				if (activityEnterVars != null)
					intent.putExtra("lvars", activityEnterVars);

				FileUtil.prepareIntent(intent);
				
				// Integer.MAX_VALUE means wait with no time limit, a positive value waits up to
				// that many seconds, and zero or less does not wait and leaves the proxy-active
				// flag unset.
				if (maxWaitSecs == Integer.MAX_VALUE)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, no time limit");
					dismissTask("Proxy Group");
					// The flag is raised before startActivity; raising it afterwards could
					// overwrite a false already written by a proxy that finished very quickly.
					setProxyActive(true, "startProxy");
				}
				else if (maxWaitSecs > 0)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, time limit " + maxWaitSecs + "s");
					addWaitType("Proxy Group", maxWaitSecs);
					setProxyActive(true, "startProxy");
				}
				else
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", no wait");
				}
					
				if (!FileUtil.startActivity(this, intent))
					ok = false;
			}
			else
				ok = false;
				
			// Runs for every failure, including an unknown proxy id where no wait was ever
			// registered, and undoes both the flag and the wait entry.
			if (!ok)
			{
				TaskerLog.logWarn("E", "proxy " + proxyName + ": failed to start");
				setProxyActive(false, "startProxy (failed)");
				dropWaitTask("Proxy Group");
			}
		}

		return ok;
	}
    
	private boolean runActionTask(int iconId, String pkg, String name, int action, int barFlags, int activityFlags, long cacheTime)
	{
		// The action code becomes two flags: the first is true for 0 and 1, the second for 0 and
		// 2; for example 2 gives false, true and 3 gives false, false.
		return BundleUtil.startAction(this, iconId, pkg, name, action < 2, action == 0 || action == 2,
				 barFlags, activityFlags, cacheTime);
	}
	
	private boolean startIntent(Intent intent)
	{
		return startIntentWithFlags(intent, true);
	}
	
	private boolean startIntentWithFlags(Intent intent, boolean canSkipScreenLock)
	{
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service context
		// rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// When canSkipScreenLock is true the activity is also kept out of the recent-apps list;
		// startIntent always passes true.
		if (canSkipScreenLock)
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return FileUtil.startActivity(this, intent);
	}
	
	/**
	 * Returns true if either listener type was registered. Each listener class is loaded by name
	 * under the app's package prefix, and speechHandler is injected through its setHandler method so
	 * that callbacks arrive on that handler.
	 */
	private boolean setupTtsListeners(TextToSpeech tts)
	{
		boolean ok = false;
		
		// prefer the progress listener, fall back to the completion listener
		if (TtsCompat.supportsProgressListener())
		{
			TaskerLog.logInfo("E", "setup TTS progress listener");
			Class c = ReflectUtil.classForName(AppInfo.getPackagePrefix() + ".MyUtteranceProgressListener");
			try
			{
				Object mupl = c.newInstance();
				ReflectUtil.invoke(ReflectUtil.getMethod(c, "setHandler", new Class[] { Handler.class }), mupl, -1, speechHandler);
				TtsCompat.setProgressListener(tts, mupl);
				ok = true;
			}
			catch (Exception e)
			{
				TaskerLog.logErrorThrowable("E", "setProgressListener", e);
			}
		}

		// The completion listener is tried only when the progress listener is unsupported or
		// failed to register; any exception counts as a failure.
		if (!ok && TtsCompat.supportsCompletedListener())
		{
			TaskerLog.logInfo("E", "setup TTS completion listener");
			Class c = ReflectUtil.classForName(AppInfo.getPackagePrefix() + ".MyUtteranceCompletedListener");
			try
			{
				Object mucl = c.newInstance();
				ReflectUtil.invoke(ReflectUtil.getMethod(c, "setHandler", new Class[] { Handler.class }), mucl, -1, speechHandler);
				if (TtsCompat.setCompletedListener(tts, mucl) == TextToSpeech.SUCCESS)
					ok = true;
				else
					TaskerLog.logError("E", "failed to register for utterance completed");
			}
			catch (Exception e)
			{
				TaskerLog.logErrorThrowable("E", "setCompletedListener", e);
			}
		}

		return ok;
	}
	
    /**
     * The whole call runs under musicLock, and the music state is set to true even when the file
     * is missing. A new player is requested from playerHandler, then polled every 200 ms for up to
     * 10 s or until timeToLeave. An existing player is stopped and reused instead. Completion and
     * error listeners are attached only to a newly created player.
     */
    private boolean playMusicFile(File file, int startSec, boolean alarm, int mediaType)
    {
    	boolean ok = false;
		synchronized (musicLock)
		{
			VariableStore.updateTaskerPlaying(this, true);
			
			if (!file.exists())
			{
				TaskerLog.logWarn("E", "musicplay: file doesn't exist: " + file.getName());
				stopMediaPlayer(this, true);
			}
			else
			{
				if (mediaPlayer == null)
				{
					// the player is created by the handler, poll until it exists
					TaskerLog.logInfo("E", "init mediaplayer creation");
					playerHandler.sendEmptyMessage(0);
					TaskerLog.logInfo("E", "wait for mediaplayer creation");
					// Taking musicLock again here is allowed because monitors are reentrant, so it
					// does not block this thread.
					synchronized (musicLock)
					{
						long startTime = System.currentTimeMillis();
						while (!timeToLeave && System.currentTimeMillis() - startTime < 10000)
						{
							synchronized (mediaPlayerLock)
							{
								if (mediaPlayer != null)
									break;
							}
							waitFor(200);
						}
						
						if (mediaPlayer != null)
						{
							mediaPlayer.setOnCompletionListener(new MusicCompletionListener(this));
							mediaPlayer.setOnErrorListener(new MusicErrorListener(this));
						}
					}
				}
				else
				{
					stopMediaPlayer(this, false);
				}
				
				if (mediaPlayer == null)
					TaskerLog.logWarn("E", "no media player");
				else
				{
					mediaPlayer.setLooping(alarm);
					mediaPlayer.setAudioStreamType(mediaType);
					
					try
					{
						mediaPlayer.setDataSource(file.toString());
						mediaPlayer.prepare();
						
						if (startSec > 0)
						{
							// For example, startSec 90 gives 90000 ms; if the track is only 60000
							// ms long, a message is reported and playback starts from the
							// beginning instead.
							int startMilliseconds = startSec * 1000;
							if (startMilliseconds > mediaPlayer.getDuration())
								reportMessage(78, new Object[0]);
							else
								mediaPlayer.seekTo(startMilliseconds);
						}
						
						mediaPlayer.start();
					}
					catch (IllegalStateException e)
					{
						TaskerLog.logWarn("E", "playmusic: illegal state: " + e.toString());
						// Each failure nulls the shared player, so the next call asks the handler
						// for a fresh one; the null check below then logs the failure and the
						// method returns false.
						mediaPlayer = null;
					}
					catch (IOException e)
					{
						TaskerLog.logWarn("E", "playmusic: IO exception: " + e.toString());
						mediaPlayer = null;
					}
					catch (IllegalArgumentException e)
					{
						TaskerLog.logWarn("E", "playmusic: bad argument: " + e.toString());
						mediaPlayer = null;
					}
				
					if (mediaPlayer == null)
						TaskerLog.logWarn("E", "playmusic: failed to init music player for " + file.toString());
					else
					{
						VariableStore.reportTitle(this, getFileTitle(file), true);

						if (paused)
							postTaskText(null, getFileTitle((File)pendingTasks.get(activeCount)), 1);
						TaskerLog.logInfo("E", "playmusic: started track: " + file.getName());
						ok = true;
					}
				}
			}
		}

    	return ok;
    }

    /**
     * Polls every 300 ms, for at most 12.5 s, until the scanner connects. The same startTime is
     * passed to the recursive scan, so time spent connecting counts against one shared 12.5 s
     * budget. Returns true whenever the connection succeeded, even if the scan stopped early.
     */
    private boolean scanMediaFile(File mediaFile, long timeLimit)
    {
    	boolean ok = false;
    	
	    if (mediaFile != null)
	    {
	        MediaScannerConnection msc = new MediaScannerConnection(this, null);  // null for no client
	        msc.connect();
	        TaskerLog.logInfo("E", "wait for media scanner connection...");
	        long startTime = System.currentTimeMillis();
	        while (!msc.isConnected() && (System.currentTimeMillis() - startTime) < 12500L && !timeToLeave)
				waitFor(300);
	        if (msc.isConnected())
	        {
	        	TaskerLog.logInfo("E", "connected, starting scan");

	        	if (!timeToLeave)
	        		scanFileRecursive(mediaFile, msc, startTime, 12500L);

	        	TaskerLog.logInfo("E", "scan finished, disconnect");
	        	msc.disconnect();
	        	ok = true;
	        }
	        else
	        	TaskerLog.logWarn("E", "failed to connect to media scanner service");
	    }
	    	
    	return ok;
    }
    
    private boolean scanFileRecursive(File f, MediaScannerConnection msc, long startTime, long timeLimit)
    {
    	boolean ok = true;
    	
    	if (timeToLeave)
    	{
    		ok = false;
        	TaskerLog.logInfo("E", "scanFileAux: interrupted");
    	}
    	else if (System.currentTimeMillis() - timeLimit < startTime)
    	{
    		if (f.isDirectory())
    		{
				File[] ftf = f.listFiles();
				if (!FileUtil.isEmpty(ftf))
				{
					for (File file : ftf)
		    		{
						// Depth-first; the first child that fails stops its remaining siblings,
						// and false propagates up to every enclosing directory.
						if (!scanFileRecursive(file, msc, startTime, timeLimit))
						{
							ok = false;
							break;
						}
		    		}
				}
    		}
    		else
    		{
    			msc.scanFile(f.toString(), null);
    		}
    	}
    	else
    	{
			TaskerLog.logWarn("E", "scanFile: timeout scanning " + f);
			ok = false;
    	}

    	return ok;
    }
    
    static boolean matchesFileFilter(String name, boolean showHidden, boolean globbing, String filter)
    {
    	// The hidden-name test comes first, so a name such as ".x" is rejected while hidden files
    	// are off, whatever the filter says; the glob filter applies only when globbing is true.
    	boolean result = true;
    	if (!showHidden && name.startsWith("."))
    		result = false;
    	else if (globbing && !StringMatcher.globMatch(filter, name))
    		result = false;
    	return result;
    }

	/*
	 * Finds a running task matching the given one by id or name; removes it when execute is set.
	 */
    private boolean removeRunningTask(Task remove, boolean execute)
    {
		int removeId = remove.getTaskId();
		
		boolean removeHasName = remove.hasName();
		String removeName = null;
		if (removeHasName)
			removeName = remove.getName();
    	for (int i=0; i<tasks.size(); i++)
        {
        	Task tap = (Task)tasks.get(i);
			if (!tap.isEnded())
			{
				// A task matches on the same id, unless that id is a temporary one, or when both
				// tasks have names and the names are equal. Tasks that have ended are never
				// matched.
				if ((removeId == tap.getTaskId() && !DataStore.isTempId(removeId)) ||
					(removeHasName && tap.hasName() && tap.getName().equals(removeName)))
				{
					// With execute false this is only a lookup: true is still returned for the
					// first match, but nothing is removed, recorded or notified.
					if (execute)
					{
						tasks.remove(i);
						RunLog.addEntry(this, prefs, RunLogEntry.ExitRep, tap);
						refreshEnabledGroups();
						updateStatus();
						notifyListeners(tap.getResultCode(), tap.getFlags());
					}
					return true;
				}
			}
        }
    	return false;
    }
	
	private static boolean isSlotActive(TaskAction action, int arg)
	{
		// True when the numbered argument of the action has a value set.
		return action.getNumberArg(arg).isSet();
	}

	/**
	 * Each line of a paragraph is one channel, by its line index, and each paragraph appends to
	 * those channels. Before a paragraph is added, every channel it touches is padded with empty
	 * beats up to the longest channel, so the channels in a paragraph start on the same beat. The
	 * method always returns true.
	 */
	private boolean playScore(MidiOutput m, int unitId, NoteTable nt, String score, int noteLengthMS)
	{	
		TaskerLog.logInfo("E", "got score\n" + score);
		int velDEFAULT = 100;
		
		ArrayList channels = new ArrayList();
		
		ArrayList channelNotes = new ArrayList(); 
		ArrayList channelVelocity = new ArrayList();
		ArrayList channelVoice = new ArrayList();
		ArrayList channelQuoting = new ArrayList();
		
		// Paragraphs are separated by a blank line, which may contain spaces or tabs.
		String[] paragraphs = score.split("\n+\\s*\n+");
		
		for (String paragraph : paragraphs)
		{
			paragraph = paragraph.trim();
			TaskerLog.logInfo("E", "process paragraph: " + paragraph);
		
			// find maximum channel size
			int maxChannelSize = 0;
			for (int i=0; i<channels.size(); i++)
			{
				ArrayList channel = (ArrayList)channels.get(i);
				if (channel.size() > maxChannelSize)
					maxChannelSize = channel.size();
			}
			
			String[] lines;
			if (paragraph.indexOf('\n') == -1)
				lines = new String[] { paragraph };
			else
				lines = paragraph.split("\n");
			
			for (int i=0; i<lines.length; i++)
			{
				// skip if quoting
				if (i < channelQuoting.size() && (Boolean)channelQuoting.get(i))
					continue;
				
				String line = lines[i].trim();
				if (line.length() > 0)
				{
					ArrayList channel;
					
					if (i < channels.size())
					{
						channel = (ArrayList)channels.get(i);
						while (channel.size() < maxChannelSize)
							channel.add(TextFormatter.EMPTY_BEAT);
					}
					else
					{
						// A new channel gets velocity 100 and voice 0.0.0, and that voice is sent
						// to the output straight away.
						channel = new ArrayList();
						
						while (channel.size() < maxChannelSize)
							channel.add(TextFormatter.EMPTY_BEAT);
						
						channelQuoting.add(false);
						
						channels.add(channel);
						channelNotes.add(new HashMap());
						channelVelocity.add(velDEFAULT);
						channelVoice.add("0.0.0");
						setMidiChannelVoice(m, 0, i, "0.0.0");
					}
					
					String[] beatSpecs = line.split("\\s+");
					
					for (String beatSpec : beatSpecs)
					{
						if (beatSpec.length() > 0)
						{
							boolean add = true;
							
							char c = beatSpec.charAt(0);

							int squotePos = beatSpec.indexOf('\'');
							int dquotePos = beatSpec.indexOf('\"');
							// Text before either kind of quote is kept as a beat and the rest of
							// the line is dropped; only a double quote also switches the channel
							// to quoting.
							if (dquotePos != -1)
							{
								// quote runs on for the rest of this channel
								channelQuoting.set(i, true);
								
								String note = beatSpec.substring(0, dquotePos);
								if (note.length() > 0)
									channel.add(note);
								
								break;  // stop processing this line
							}
							if (squotePos != -1)
							{
								String note = beatSpec.substring(0, squotePos);
								if (note.length() > 0)
									channel.add(note);
								
								break;  // stop processing this line
							}
							
							// "|" marks a bar and adds nothing. "-N" expands to N empty beats,
							// with N from 0 to 256, so "-3" adds three; a bad count adds nothing.
							// A lone "-" is kept as a beat and is played later as a rest.
							if (c == '|')
								add = false;
							else if (beatSpec.length() > 1 && c == '-')
							{
								add = false;
								Integer count = FileUtil.parseInt(beatSpec.substring(1));
								if (count == null || (count < 0) || count > 256)
									TaskerLog.logWarn("E", "bad rest format: " + beatSpec);
								else
								{
									for (int cnt=0; cnt<count; cnt++)
										channel.add(TextFormatter.EMPTY_BEAT);
								}
							}
							
							if (add && beatSpec.length() > 0)
								channel.add(beatSpec);
						}
					}
				}
			}
		}
		
		for (int i=0; i<channels.size(); i++)
		{
			TaskerLog.logInfo("E", "channel " + i + " beats: " + FileUtil.join((List)channels.get(i)));
		}

		// Shadows the field of the same name, so score timing is kept local to this call.
		long lastTime = 0;
		
		boolean finished = false;
		while (!finished && !timeToLeave)
		{
			long startTime = System.currentTimeMillis();
			int processCount = 0;
			// Beats advance only once noteLengthMS has passed since the last beat round; in other
			// rounds, notes are only released.
			boolean processBeats = (startTime - lastTime) >= noteLengthMS;
			for (int channel = 0; channel<channels.size(); channel++)
			{
				// stop any notes that have expired
				releaseExpiredNotes(m, 0, channel, (Integer)channelVelocity.get(channel), startTime, (HashMap)channelNotes.get(channel));
				
				if (!processBeats)
					continue;
				
				ArrayList channelBeats = (ArrayList)channels.get(channel);

				if (channelBeats.size() > 0)
				{					
					// Each beat round takes one beat from the front of each channel; a beat may
					// hold several notes separated by commas, such as C4,E4,G4.
					String beat = (String)channelBeats.remove(0);  // just pop off first
					
					TaskerLog.logInfo("E", "channel " + channel + " beat " + beat);
					if (beat.length() == 0)
						TaskerLog.logWarn("E", "ignoring empty beat spec");
					else
					{						
						if (beat.charAt(0) == '-')
							TaskerLog.logInfo("E", "rest");
						else
						{
							String[] noteStrings;
							if (beat.indexOf(',') == -1)
								noteStrings = new String[] { beat };
							else
								noteStrings = beat.split(Pattern.quote(","));
							
							for (String noteStr : noteStrings)
							{
								String remainder = noteStr;
								
								if (TextUtils.isEmpty(remainder))
									TaskerLog.logWarn("E", "ignoring empty note spec in " + beat);
								else if (remainder.charAt(0) == '@')
								{
									if (remainder.length() == 1)
										TaskerLog.logWarn("E", "ignoring empty voice in " + beat);
									else
									{
										channelVoice.set(channel, remainder.substring(1));
										setMidiChannelVoice(m, 0, channel, remainder.substring(1));
									}
								}
								else if (remainder.charAt(0) == '!')
								{
									int velocity = parseVelocity(remainder);
									if (velocity != -1)
									{
										channelVelocity.set(channel, velocity);
									}
								}								
								else
								{
									// One token may hold several notes in a row; every pass
									// consumes at least one character, so the loop always ends.
									while (remainder.length() > 0)
									{
										int velocityOverride = -1;
										
										String voiceOverride = null;

										// note letter, optional '#' or '_', then octave digits
										int noteLen = 1;
										
										if (remainder.length() > noteLen)
										{
											char accidental = remainder.charAt(1);
											if (accidental == '#' || accidental == '_')
												noteLen++;
											while (noteLen < remainder.length() && Character.isDigit(remainder.charAt(noteLen)))
												noteLen++;
										}
										TaskerLog.logInfo("E", "note length: " + noteLen + " rem: " + remainder);
										int note = TextFormatter.parseNote(remainder.substring(0, noteLen), nt);
										remainder = remainder.substring(noteLen);
										
										float lengthMult = 1;
										if (note != -1 && remainder.length() > 0)
										{
											char suffix = remainder.charAt(0);
											switch (suffix)
											{
												case '*':
												case '/':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)))
															break;
													}
													
													Integer mult = FileUtil.parseInt(remainder.substring(1, i));
													if (mult != null)
														lengthMult = (suffix == '/') ? (1f / (float)mult) : mult;
													remainder = remainder.substring(i);
													break;
												}
												case '@':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)) && remainder.charAt(i) != '.' )
															break;
													}
													// The voice override is sent only for this note and
													// is restored to the channel voice straight after
													// the note-on.
													voiceOverride = remainder.substring(1, i);
													remainder = remainder.substring(i);
													break;
												}
												case '!':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)))
															break;
													}
													Integer velocity = parseVelocity(remainder.substring(0, i));
													if (velocity != null)
														velocityOverride = velocity;
													remainder = remainder.substring(i);
												}
											}
										}
									
										if (note == -1)
											TaskerLog.logWarn("E", "bad note spec: " + remainder);
										else
										{
											if (voiceOverride != null && m != null)
												setMidiChannelVoice(m, 0, channel, voiceOverride);
											int velocity = velocityOverride != -1 ? velocityOverride : (Integer)channelVelocity.get(channel);
											TaskerLog.logInfo("E", "midi play channel " + channel + " note " + note + " vel " + velocity);
											if (m != null)
												m.noteOn(0, channel, note, velocity);
											((HashMap)channelNotes.get(channel)).put((Integer)note, (long)(lengthMult * noteLengthMS) + startTime);
											if (voiceOverride != null && m != null)
												setMidiChannelVoice(m, 0, channel, (String)channelVoice.get(channel));
										}
									}
								}
							}
						}
					}
					processCount++;
				}
				// Reached only in rounds that processed beats, so the next beat is timed from this
				// round's start.
				lastTime = startTime;
			}
			TaskerLog.logInfo("E", "roundEnd: processBeats: " + processBeats + " activeChannels: " + processCount + " notes#: " + countEntries(channelNotes));
			// Playback ends on a beat round in which no channel had a beat and no note is still
			// sounding.
			if (processBeats && processCount == 0 && countEntries(channelNotes) == 0)
				finished = true;
			else
			{
				// Otherwise it sleeps until the next note end or beat that earliestTime works out,
				// falling back to 20 ms when that is zero or already past.
				long waitTime = earliestTime(channelNotes, lastTime, noteLengthMS, startTime);
				if (waitTime <= 0)
					waitTime = 20;
				TaskerLog.logInfo("E", "--- wait " + waitTime);
				waitFor(waitTime);
			}
		}

		// When leaving early, every note still sounding is released, using the highest time value
		// and velocity 127.
		if (timeToLeave)
		{
			for (int channel = 0; channel<channels.size(); channel++)
			{
				// stop all notes still sounding
				releaseExpiredNotes(m, 0, channel, 127, Long.MAX_VALUE, (HashMap)channelNotes.get(channel));
			}
		}
		
		return true;
	}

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
        // started through dispatchIntent rather than startService.
        if (DataStore.getInstance(this).hasProfileNamed(profileName)) {
            intent.putExtra("pfname", profileName);
            intent.putExtra("pfttp", profileTimeStamp);
            intent.putExtra("eventType", 9986);
            MonitorService.dispatchIntent(this, intent, -1);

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
        else if (!VariableStore.isVarSet(this, varName, extras)) {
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
                VariableStore.removeVarsMatching(this, patternText, extras);

            // get data string
            final String data = VariableStore.getVarValueOrEmpty(this, varName, extras);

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
                        VariableStore.insertArrayValue(this, patternText, Integer.MAX_VALUE, match, false, extras);

                    if (once)
                        break;
                }

                // replace wanted
                if (doReplace && matchCount > 0) {
                    final String replText = evalArg(action, 7, extras);
                    matcher.reset();
                    String result2 = once ? matcher.replaceFirst(replText) : matcher.replaceAll(replText);
                    VariableStore.storeVariable(this, varName, result2, true, extras, logName);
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
        final int min = readIntParam(this, action, 1, false, false, extras);
        final int max = readIntParam(this, action, 2, false, false, extras);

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
        final int interval = readIntParam(this, action, 1, true, false, extras);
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
                        netFixActive = true;
                    } else
                        TaskerLog.logError("E", "couldn't start net fixes, already have location listener");
                }

                if (wantGPS) {
                    if (gpsListener == null) {
                        TaskerLog.logInfo("E", "register GPS listener");
                        // register interest in GPS
                        gpsListener = new GpsLocationListener(this);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());

                        gpsFixActive = true;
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
        if (invokingTask.hasReturnVarName()) {
            String targetVarNameSpec = invokingTask.getReturnVarName();

            String value = getActionText(action, 0, invokingTask);

            synchronized (tasks) {
                // Every task in the list whose children include the invoking task gets the value.
                // The name is resolved with that parent's local variables; local names are set on
                // the parent task and others are stored globally. A bad name sets -3 but the loop
                // still visits the remaining tasks.
                for (Object o : tasks) {
                    Task task = (Task)o;
                    if (task.hasFlaggedIds()) {
                        if (task.getFlaggedIds().contains(invokingTask.getResultCode())) {
                            final String targetVarName = VariableStore.resolveArrayIndex(this, targetVarNameSpec, task.getLocalVars(), "exe/doReturn");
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
            VariableStore.removeVarsMatching(this, varName, extras);

            if (VariableStore.isVarSet(this, varName, extras))
                varValue = VariableStore.getVarValueOrEmpty(this, varName, extras);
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
                        VariableStore.getVarPrefs(this).edit();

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

                // The base variable is cleared only when it already existed and slot 2 is on, while
                // broadcastSetVarBundle always runs after a split.
                if (exists && action.getNumberArg(2).isOn())
                    VariableStore.clearVariable(this, varName, false, true, true, extras);

                VariableStore.broadcastSetVarBundle(this, varName, extras);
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
        setSettingInt(text, resolveToggle(FileUtil.getSettingInt(getContentResolver(), text), userCode));
    }

    /**
     * The resource string is fetched without format arguments, and the arguments are passed on to
     * reportText instead.
     */
    private void reportMessage (int stringRes, Object... args) {
        reportWarning(ResourceUtil.getString(this, stringRes, new Object[0]), args);
    }
	public static boolean isActive(){ synchronized(activeLock){ return proxyActive; } }

	/**
	 * Only times of 2000 ms or more are scheduled; 0 cancels, and negative or shorter values are
	 * just logged. For example, 5000 schedules an RTC_WAKEUP broadcast to the always-on receiver
	 * at now + 5000 ms. FLAG_CANCEL_CURRENT replaces any earlier wait alarm, so only one is ever
	 * pending.
	 */
	private void setWaitAlarm(long time /* 0 for cancel */){
		AlarmManager alarmManager = (AlarmManager)ServiceLocator.getService(this, Context.ALARM_SERVICE, "E", "setWA");
		TaskerLog.logInfo("E", "set wait alarm for " + time + "ms");
		if(alarmManager != null){
            // Guards pendingSceneIntent so that a cancel and a new schedule cannot interleave.
            synchronized(stateLock){
                if(time == 0){
                    if(pendingSceneIntent != null){
                        TaskerLog.logInfo("E", "cancel wait alarm");
                        alarmManager.cancel(pendingSceneIntent);
                        pendingSceneIntent = null;
                    }
                }
                else
                if(time < 0)
                    TaskerLog.logInfo("E", "not setting wait alarm for negative time " + time + "ms");
                else
                if(time < 2000){
                    TaskerLog.logInfo("E", "don't bother setting wait alarm for < 2s");
                }
                else{
                    pendingSceneIntent = PendingIntent.getBroadcast(
                        this, 0, alwaysOnIntent(this),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    long wakeTime = System.currentTimeMillis() + time;
                    TaskerLog.logInfo("E", "set wait alarm: " + CalendarUtils.formatTime(wakeTime, true));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, pendingSceneIntent);
                }
            }
        }
	}

	// stop all media player activity regardless
	public static void releaseMedia(Context c){
		// Each resource is released under its own lock, in turn, so a caller holding only one of
		// these locks is not blocked by the others.
		synchronized(musicLock){ stopMediaPlayer(c, true); }
		synchronized(recorderLock){ resetRecorder(true); }
        synchronized(players){
            for(Object o : players.values())
                releasePlayer((MediaPlayer)o);
            // Cleared only after every player has been stopped and released, so no player left in
            // the map has already been released.
            players.clear();
        }
	}

	private void handleVoiceResults(Intent intent){

		// Results are used only while a voice wait is registered; late or unrequested broadcasts
		// are dropped.
		if(!waitingKeys.contains("Voice Group")){
			TaskerLog.logInfo("E", "ignoring voice results, not waiting for them");
		}
		else{
		    boolean sent = false;
    	    StringBuilder resultsText = new StringBuilder();
    	    if(intent.hasExtra("android.speech.extra.RESULTS")){
    		    ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                if(results == null)
        		    TaskerLog.logInfo("E", "handleVoiceResults: null extra");
                else{
            	    TaskerLog.logInfo("E", "handleVoiceResults: "+results.size()+" results");
        		    // Joins all recognition candidates with commas, e.g. ["call home", "call
        		    // Rome"] becomes "call home,call Rome".
        		    for(String sResult : results){
         			    if(resultsText.length() > 0)
          			        resultsText.append(",");
         			    resultsText.append(sResult);
           		    }
         		    Task task = (Task)groupTasks.get("Voice Group");
        		    if(task == null){
      				    TaskerLog.logInfo("E", "no wait task for voice");
    			    }
    			    else
        			    task.appendLog(resultsText.toString());

         			VariableStore.setBuiltinVar(this, 90, resultsText.toString());
                    sent = true;
                }
    		}
    		else
    		    TaskerLog.logInfo("E", "no voice recognition results");

    		// With no results, the waiting task is ended and the built-in variable is cleared, so
    		// an earlier value is not reused.
    		if(!sent){
    		    Task task = (Task)groupTasks.get("Voice Group");
    		    if(task != null)
    		        task.setEnded(true);
    		    VariableStore.clearBuiltinVar(this, 90);
    		}
    		// The wait is removed on every path, whether or not results came.
    		dropWaitTask("Voice Group");
    	}
	}

	private static void releasePlayer(MediaPlayer mp){
		if(mp != null){
            if(mp.isPlaying())
                mp.stop();
            mp.release();
		}
	}

	private void dismissTask(String configTitle){
		// Registers the wait with Integer.MAX_VALUE as its time value.
		addWaitType(configTitle, Integer.MAX_VALUE);
	}

	private void updateCallLog(String configTitle, TaskAction ta){
		int action = getIntParam(ta, 0);

		// Action 0 only opens the recent-calls screen. Actions 1 to 3 delete rows of one call
		// type, 5 clears the NEW flag and 6 sets IS_READ on all rows.
		if(action == 0){
			// show call log and drop out
			startIntentWithFlags(new Intent("com.android.phone.action.RECENT_CALLS"), true);
		}
		else{
			String where = null;
			ContentValues values = null;
			switch(action){
			case 1: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE; break;
			case 2: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE; break;
			case 3: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE; break;
			case 5:
				values = new ContentValues();
				values.put(CallLog.Calls.NEW, 0);
				break;
			case 6:
				values = new ContentValues();
				values.put(CallLog.Calls.IS_READ, 1);
				break;
			}

			ContentResolver cr = getContentResolver();
			// When values is null the rows are deleted, otherwise they are updated. Any other
			// nonzero action, e.g. 4, leaves both where and values null, so the delete runs with
			// no filter over every row.
			int res = values == null ?
				cr.delete(CallLog.Calls.CONTENT_URI, where, null) :
				cr.update(CallLog.Calls.CONTENT_URI, values, where, null);

			TaskerLog.logInfo("E", configTitle + ": updated " + res + " records");
		}
	}

	private void reportWarning(String format, Object... args){
		// A full stop is appended to the format before formatting. The popup honours the "tEnable"
		// preference, which defaults to true, but the warning is always logged.
		String text = FileUtil.formatMessage(format + ".", args);
		if(prefs.getBoolean("tEnable", true))
			postTaskText(ResourceUtil.getString(this, 1328, new Object[0]), text, 0);
		TaskerLog.logWarn("E", text);
	}

	// tell the task waiting on this one that it has finished
	void notifyParentTask(Task finished){
		int exeId = finished.getResultCode();
		// Only the first other task waiting on this exe ID is told; the break stops the scan, so
		// at most one parent receives the child's return value.
		for(Task other : (List<Task>)tasks){
			if(other == finished || !other.isFlaggedId(exeId))
				continue;
			other.removeFlaggedId(exeId);
			if(finished.hasReturnValue())
				other.receiveReturnValue(finished);
			break;
		}
	}

	private void showContacts(TaskAction ta){
		String action = null;
		int type = ta.getIntArg(0).getValue();
		// Types 0 to 2 map to the starred, frequent and starred-plus-frequent contact lists. Any
		// other type is logged and nothing is launched.
		switch(type){
		case 0: action = "com.android.contacts.action.LIST_STARRED"; break;
		case 1: action = "com.android.contacts.action.LIST_FREQUENT"; break;
		case 2: action = "com.android.contacts.action.LIST_STREQUENT"; break;
		default:
			TaskerLog.logError("E", "contacts: bad type " + type);
			break;
		}
		if(action != null)
			startIntentWithFlags(new Intent(action), true);
	}

	private static void resetRecorder(boolean release){
        if(recorder != null){
            // reset() always runs; release() and nulling the field happen only when release is
            // true, so a later call can reuse the recorder after a plain reset.
            recorder.reset();
            if(release){
                recorder.release();
                recorder = null;
            }
        }
    }

    private static void seekPlayer(boolean forward, int seconds){
    	if(mediaPlayer != null && mediaPlayer.isPlaying()){
    		final int millis = seconds * 1000;
    		int cp = mediaPlayer.getCurrentPosition();
    		// Example: at 10000 ms, seeking back 5 s gives 5000. From 3000 ms it gives -2000,
    		// which is clamped to 0. A forward seek to or past the duration is ignored.
    		int newPos = forward ? cp + millis : cp - millis;

    		if(forward && newPos >= mediaPlayer.getDuration()){
    			// out of bounds
    		}
    		else{
    			if(newPos < 0) // can't seek to -1
    				newPos = 0;
    			mediaPlayer.seekTo(newPos);
    		}
    	}
    }

    private boolean setSettingInt(String setting, int val){
        boolean res = false;
        try{
            ContentResolver cr = getContentResolver();
            // The Wi-Fi sleep policy is read with a default of 0, since it may be unset. Other
            // settings use the throwing getInt, so a missing one lands in the catch, reports, and
            // returns false.
            int current = setting.equals(android.provider.Settings.System.WIFI_SLEEP_POLICY) ?
                                android.provider.Settings.System.getInt(cr, setting, 0) : android.provider.Settings.System.getInt(cr, setting);
            // Writes only on a change and returns true only then. The 100 ms pause gives the
            // system time to apply the value before the next action.
            if(current != val){
                android.provider.Settings.System.putInt(cr, setting, val);
                res = true;

                waitFor(100);
            }
        }catch(Exception e){ reportMessage(506, new Object[]{setting}); }
        return res;
    }

	private int setWifiTetherState(String title, int param){
		int canMore;

        // Devices without the needed Wi-Fi support get diagnostic logging and -3 straight away.
        if(!CompatHelper.supportsWifi(this)){
            TaskerLog.logInfo("E", title + ": not supported");
            TaskerLog.logInfo("E", title + ": haveApi: " + WifiUtil.hasApi());
            TaskerLog.logInfo("E", title + " supported: " + CompatHelper.describe(this));
            TaskerLog.logInfo("E", title + " regex: " + FileUtil.join(CompatHelper.getRegexes(this), ","));
			return -3;
		}

		WifiManager wifiManager = (WifiManager)ServiceLocator.getService(
            this,
            Context.WIFI_SERVICE,
            "E",
            "dtw");

		if(wifiManager == null){
            TaskerLog.logError("E", ResourceUtil.getString(this, 975, new Object[0]));
            canMore = -3;
        }
		else{
			// access point states: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed
			final int currentState = WifiUtil.getState(wifiManager);
            TaskerLog.logInfo("E", "current state: " + currentState);

            // State 4 (failed) is not touched. A state that is enabling counts as enabled when
            // choosing the toggle target.
            if(currentState == 4){
				TaskerLog.logWarn("E", title + ": skip, current AP state failed");
				canMore = -3;
			}
			else{
				boolean currentEnabled = currentState == 3 || currentState == 2;
				boolean newEnabled = resolveBooleanToggle(currentEnabled, param);
				TaskerLog.logInfo("E", title + ": cur: " + currentEnabled + " new: " + newEnabled);

				if(currentEnabled != newEnabled){
					// Enabling first turns Wi-Fi off through the Wi-Fi action and pauses 200 ms.
					// The access point is started only if that returned -1; otherwise its code is
					// passed back.
					if(newEnabled){
						// wifi is switched off before the access point is enabled
						canMore = setWifiState(ActionSpecs.getActionName(425), 0, false);
						waitFor(200);
						if(timeToLeave){
                            TaskerLog.logInfo("E", title + "skipping, time to leave");
                            return canMore;
                        }
						if(canMore == -1){
							// if the access point is changing state, wait for that to
							// complete before starting the new change
							if(currentState == 2){
								waitForWifiState(wifiManager, 3, true);
								return canMore;
							}
							if(currentState == 0)
								waitForWifiState(wifiManager, 1, true);

							if(timeToLeave){
                                TaskerLog.logInfo("E", title + ": skipping, time to leave");
                                return canMore;
                            }
							TaskerLog.logInfo("E", title + ": setWifiEnabled()");
							if(WifiUtil.setEnabled(wifiManager, true)){
								waitForWifiState(wifiManager, 3, true);
								return canMore;
							}
							TaskerLog.logWarn("E", title + ": enable failed");
							return -3;
						}
                        TaskerLog.logWarn("E", title + ": wifi disable failed");
						return canMore;
					}

					// On disable, a disabling transition is only awaited; an enabling one is first
					// allowed to finish and then switched off. Every path that reaches the
					// setEnabled(false) attempt gives -1, even if it fails.
					if(currentState == 0){
						waitForWifiState(wifiManager, 1, true);
						return -1;
					}
					if(currentState == 2)
						waitForWifiState(wifiManager, 3, true);

					if(timeToLeave){
                        TaskerLog.logInfo("E", title + ": skipping, time to leave");
                        return -1;
                    }
					if(WifiUtil.setEnabled(wifiManager, false)){
						waitForWifiState(wifiManager, 1, true);
						return -1;
					}
					TaskerLog.logWarn("E", "wifi disable failed");
				}
				canMore = -1;
			}
		}

		return canMore;
	}

    private int setBluetoothState(String configTitle, TaskAction ta){
		BluetoothAdapter adapter = getBluetoothAdapter();

		int canMore = -1;

		if(adapter == null){
			canMore = -3;
			TaskerLog.logWarn("E", configTitle + ": no adapter");
		}
		else{
			int state = adapter.getState();
			// TURNING_ON counts as enabled, so the resolved target is compared against where the
			// adapter is heading, not only its settled state.
			final int isEnabled = (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) ? 1 : 0;
			int newState = resolveToggle(isEnabled, ta.getNumberArg(0).getValue());

			if(isEnabled != newState){
				final boolean newEnabled = newState == 1;

                // Before disabling, a pending turn-on is awaited. A pending turn-off is only
                // awaited, not repeated. A failed disable is reported but still returns -1.
                if(!newEnabled){
					// if in transition then wait for transition to end
					if(state == BluetoothAdapter.STATE_TURNING_ON){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
					}

                    if(timeToLeave){
                        TaskerLog.logInfo("E", configTitle + ": skipping, time to leave");
                    }
                    else
                    if(state == BluetoothAdapter.STATE_TURNING_OFF){
                        waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					}
					else
					if(adapter.disable())
						// doesn't have to be disabled, just about to be!
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					else
						reportMessage(1532, new Object[]{configTitle});
				}
				else{
					// if in transition then wait for transition to end
					if(state == BluetoothAdapter.STATE_TURNING_OFF){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					}
                    if(timeToLeave){
                        TaskerLog.logInfo("E", configTitle + ": skipping, time to leave");
                        canMore = -1;
                    }
					else
					if(state == BluetoothAdapter.STATE_TURNING_ON){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
						canMore = -1;
					}
					else
					if(adapter.enable()){// doesn't have to be enabled, just about to be!
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
						canMore = -1;
                    }
					else{
						reportMessage(1532, new Object[]{configTitle});
						canMore = -3;
					}
					MonitorService.ensureBluetoothMonitoring();
				}
			}
            else{
                // Even with no change, a target of on makes sure monitoring is running.
                if(newState == 1){
                    // effectively no change in state but make sure Tasker is monitoring
                    MonitorService.ensureBluetoothMonitoring();
                }
            }
		}

        return canMore;
    }

    private int setClipboard(String s, boolean append){
        // FileUtil.reset() runs before every clipboard write. A failed write is logged as a task
        // event and returns -3.
        FileUtil.reset();
        int r;
        if(!Clipboard.setText(this, s, append ? ClipMode.Append : ClipMode.None)){
            logEvent(true, "failed to set clipboard", new Object[0]);
            r = -3;
        }
        else
            r = -1;
        return r;
    }

    private int runSnipCommand(TaskAction ta, int flags, Bundle vars){
        // The delay is 13 when number arg 3 is checked, else 10, plus the "csnipD" preference,
        // which defaults to 2. Unchecked with the default gives 12. Mode 0 is used only when arg 4
        // is unchecked and the app is not licensed; otherwise mode 3.
        int delay = (ta.getNumberArg(3).isChecked() ? 13 : 10) + prefs.getInt("csnipD", 2);
        return !startProxy(!ta.getNumberArg(4).isChecked() && !LicenseHelper.isLicensed(this) ? 0 : 3, flags, delay, ta, vars) ? -3 : -1;
    }

    private int runFlashlight(TaskAction ta, Bundle vars){
        int canMore = -3;
        int q = 0;
        // a service intent must name its package since Android 5 (the flashlight app of Kid's list)
        Intent i = new Intent("com.teslacoilsw.intent.FLASHLIGHT").setPackage("com.teslacoilsw.flashlight");
        String[] params = new String[]{ "off", "on", "toggle" };
        int p = ta.getIntArg(0).getValue();
        // Only "on" (p == 1) reads a strobe count from arg 1. An evaluation result of
        // Integer.MAX_VALUE skips the start and returns -3.
        if(p == 1) {
            q = evaluateIntArg(ta, 1, vars);
        }
        if(q != Integer.MAX_VALUE){
            String action = params[p];
            // A positive strobe count replaces the on/off/toggle extra; otherwise the chosen
            // action name is sent as a boolean extra.
            if(q > 0){
                i.putExtra("strobe", q);
            }
            else{
                i.putExtra(action, true);
            }
            // Success is judged only by startService returning a component name.
            if(startService(i) == null){
                TaskerLog.logInfo("E", ta.getName() + ": failed to start service");
            }
            else{
                canMore = -1;
            }
        }
        return canMore;
    }

    public static Intent alwaysOnIntent(Context c){
        Intent intent = new Intent(c, ReceiverStaticAlwaysOn.class);
        intent.setAction("net.ixletro.android.tasker.WILLYUM");
        return intent;
    }

	static Intent buildTaskIntent(
        Context context,
        Task task,
        int flags,
        int groupTargetTitleId,
        int parentTaskId,
        String sceneElement,
        List actionChain,
        String privateVarName,
        Bundle callerVars
    ){
        Intent intent = new Intent(context, ExecuteService.class);
        // A caller bundle is created when needed, so a private variable name or action chain
        // always travels with the intent.
        if(privateVarName != null || actionChain != null){
            if(callerVars == null)
                callerVars = new Bundle();
            VariableStore.putCallerList(privateVarName, actionChain, callerVars);
        }
        intent.putExtra("mcro", task.toBundle(0).toBundle());
        intent.putExtra("flags", flags);
        // -1 marks an absent group target or parent ID, and then no extra is added.
        if(groupTargetTitleId != -1)
            intent.putExtra("gid", groupTargetTitleId);
        if(parentTaskId != -1)
            intent.putExtra("ppi", parentTaskId);

        if(callerVars != null)
            intent.putExtra("lvars", callerVars);

        if(sceneElement != null)
            intent.putExtra("sc", sceneElement);

        return intent;
    }

    public static List runningTaskIds(){
        List l;
        synchronized(activeGroups){
            // Returns a copy taken under the set's own monitor, so callers can iterate it without
            // holding the lock.
            l = FileUtil.copyList(activeGroups);
        }
        return l;
    }

    private void handlePluginFinish(Intent intent){
        int pid = BundleUtil2.getPluginId(intent);
        TaskerLog.logInfo("E", "handlePluginFinishFromIntent: id " + pid);
        // Integer.MAX_VALUE from getPluginId means no usable ID, and nothing happens.
        if(pid != Integer.MAX_VALUE){
            String name = ActionSpecs.pluginName((long)pid);
            Task task;
            synchronized(waitingKeys){
                task = (Task)groupTasks.get(name);
            }
            long t = System.currentTimeMillis();
            // The result can come before the wait is registered, so the map is polled every 50 ms
            // for up to 1000 ms before giving up.
            while(task == null && System.currentTimeMillis() - t < 1000){
                TaskerLog.logInfo("E", "plugin result before initialisation ? loop-a-little");
                waitFor(50);
                synchronized(groupTasks){
                    task = (Task)groupTasks.get(name);
                }
            }
            if(task == null){
                TaskerLog.logInfo("E", "no wait task for plugin exe ID " + pid);
            }
            else{
                Integer tempRC = (Integer)PluginExtras.getBundleValue(intent.getExtras(), "net.ixletro.android.tasker.extras.RESULT_CODE", Integer.class, "getSettingResultCode");
                // A missing result code is treated as 4.
                int resultCode = tempRC == null ? 4 : tempRC.intValue();
                handlePluginFinish(resultCode, intent.getExtras(), task);
            }
        }
    }

	void dropWaitTask(String name){
		synchronized(tasks){
			removeWait(name);
		}
	}

	private void sendSms(String configTitle, TaskAction ta, Bundle vars){
		Intent callbackIntent = new Intent(this, ReceiverStaticInternal.class);
		callbackIntent.setAction("net.ixletro.android.tasker.SMSEY");

		// comma-separated list of numbers
		String numbers = evalArg(ta, 0, vars);
        // Numbers are comma-separated; each entry is trimmed, and empty entries are reported and
        // skipped. For example, "123, ,456" sends to 123 and 456.
        String[] nn = numbers.split(",");

		SmsManager smsMgr = SmsManager.getDefault();
		if(nn == null)
            TaskerLog.logWarn("E", "SMS Send: bad number list: " + numbers);
        else
        if(smsMgr == null)
			TaskerLog.logError("E", "no SMS Manager available");
		else{
			String message = evalArg(ta, 1, vars);
			ArrayList<String> messages = smsMgr.divideMessage(message);

			for(int count = 0; count < nn.length; count++){
				String nm = nn[count].trim();

				if(nm.length() == 0)
					reportMessage(1240, new Object[0]);
				else{
					Uri data = Uri.parse( "tel:" + nm );
					// The per-recipient tel: data makes the broadcast carry which number it was
					// for; FLAG_UPDATE_CURRENT reuses request code 0.
					callbackIntent.setData(data);

					PendingIntent sendIntent = PendingIntent.getBroadcast(
							this,
							0,
							callbackIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if(sendIntent == null)
						TaskerLog.logError("E", configTitle + ": couldn't get pending intent");
                    else{
						try{
    						TaskerLog.logInfo("E", configTitle + ": sending " + messages.size() + " part(s)");

							if(messages.size() == 1)
								smsMgr.sendTextMessage(nm, null, message, sendIntent, null);
							else{
								// need a pending intent for each part
								ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();

								for(int i = 0; i < messages.size(); i++)
									sendIntents.add(sendIntent);

								smsMgr.sendMultipartTextMessage(nm, null, messages, sendIntents, null);
							}

							// When number arg 2 is checked and a messaging app is present, a copy
							// is inserted into the sent box. A failure there is only logged and
							// does not stop sending.
							if(ta.getNumberArg(2).isChecked()){
								// check we have a package willing to store the message
								if(!FileUtil.isAppInstalled(getPackageManager(), "sms")){
									TaskerLog.logWarn("E", "no messaging app");
								}
								else{
									TaskerLog.logInfo("E", "store sms");
									try{
                         				ContentValues values = new ContentValues();
										values.put("address", nm);
										values.put("body", message);
										Uri newRow = getContentResolver().insert(Uri.parse("content://sms/sent"), values);
										if(newRow == null)
											TaskerLog.logWarn("E", "storage of SMS sent to " + nm + " failed");
										TaskerLog.logInfo("E", "stored");
									}
									catch(Exception e){
										TaskerLog.logWarn("E", "failed to write to messaging DB: " + e.toString());
									}
								}
							}

							// pause between recipients
							if(count < nn.length - 1)
								waitFor(200);
	    				}
    					catch(NullPointerException e){
							// The error message is chosen by cause: an empty message first, then
							// an empty number, otherwise a general failure with the exception
							// logged.
							if(TextUtils.isEmpty(message))
								reportError(977, new Object[]{configTitle, nm});
							else
							if(TextUtils.isEmpty(nm))
								reportError(1784, new Object[]{configTitle, nm});
							else{
                                reportError(1433, new Object[]{configTitle, nm});
                                TaskerLog.logException("E", configTitle, e);
                            }
						}
                    }
				}
			}
		}
	}

	private void handleRunShell(Task task){
		Bundle res = Shell.getBundle(task.getExeId());
		if(res == null){
			TaskerLog.logWarn("E", "no result bundle for taskExeID " + task.getExeId());
		}
		else{
			// A task already ended, e.g. by interruption, keeps its state and no variables are
			// set.
			if(task.isEnded()){
				TaskerLog.logInfo("E", "handleRunShell: task finished already (interrupted?), skip");
			}
			else{
				TaskAction a = task.getCurrentAction();
				Bundle vars = task.getLocalVars();
				String stdout = evaluateActionText(this, a, 3, vars);
				String stderr = evaluateActionText(this, a, 4, vars);
				String rc = evaluateActionText(this, a, 5, vars);

				// getInt gives 0 when "res" is absent, but the return-code variable is stored only
				// if the key exists.
				int exitCode = res.getInt("res");
				if(!TextUtils.isEmpty(rc) && res.containsKey("res"))
					VariableStore.storeVariable(this, rc, String.valueOf(exitCode), true, vars, "rshellA");

				if(res.containsKey("out")){
					List lines = res.getStringArrayList("out");
					if(lines.size() > 0){
						if(!TextUtils.isEmpty(stdout))
							VariableStore.storeVariable(this, stdout, FileUtil.joinWith(lines, '\n'), true, vars, "rshellB");

						// When the task is a caller, stdout lines also go to its log buffer,
						// joined by newlines with no trailing one.
						if(task.isCaller()){
							StringBuilder log = task.getLogBuffer();
							if(log != null){
								boolean needsNl = false;
								for(Object o: lines){
									if(!needsNl)
										needsNl = true;
									else
										log.append('\n');

									log.append((String)o);
								}
							}
						}
					}
				}
				if(!TextUtils.isEmpty(stderr) && res.containsKey("err")){
					List lines = res.getStringArrayList("err");
					if(lines.size() > 0)
						VariableStore.storeVariable(this, stderr, FileUtil.joinWith(lines, '\n'), true, vars, "rshellFin");
				}

				int taskIndex = task.getCurrentIndex();
				// A nonzero exit ends the task only when the action reports errors; otherwise the
				// code is recorded and the task continues. The action status is OK only for exit
				// code 0.
				if(exitCode != 0 && a.isReportErrors())
					task.setEnded(true);
				else
					task.setErrorCode(exitCode);
				task.setActionStatus(taskIndex, exitCode == 0 ? ActionStatus.OK : ActionStatus.Err);
			}
		}
	}

    private void setMasterSync(TaskAction ta){
        int state = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
        int state2 = resolveToggle(state, ta.getNumberArg(0).getValue());
        // Sync is changed only on a real state change; after a 300 ms pause the power widget
        // broadcast refreshes its display.
        if(state != state2){
            ContentResolver.setMasterSyncAutomatically(state2 == 1 ? true : false);
            waitFor(300);
            sendPowerWidgetBroadcast("99");
        }
    }

    private boolean putIntSetting(int setCode, int state){
		String name = ActionSpecs.getSettingKey(setCode);

		// For code 808, when the looked-up setting key does not exist, the alternative key
		// "screen_auto" is written instead.
		if(setCode == 808){
			if(!FileUtil.hasSetting(getContentResolver(), name)){
				TaskerLog.logInfo("E", "putIntSetting: no auto-brightness found, try hero version");
				name = "screen_auto";
			}
		}

		return setSettingInt(name, state);
    }

	private boolean checkApiLevel(int code, String title){
		boolean ok = false;
		// Returns true only when the action is available. Codes in the known-unavailable list get
		// a warning naming the action; others get a generic message.
		if(!ActionSpecs.isAvailable(code)){
			// api limit not acceptable
			if(FileUtil.indexOf(code, ActionSpecs.getUnavailableCodes()) != -1)
				reportWarning(
					ResourceUtil.getString(
						this,
						898,
						ActionSpecs.getActionName(code),
						"4.2+"
					), new Object[0]);
			else
				reportMessage(656, new Object[]{title});
		}
		else
			ok = true;
		return ok;
	}

	// input 0-4: up, down, left, right, centre
	private static int sendKeyEvent(int input, int times){
		int r = -3;
		final int[] params = new int[]{ KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER };
		// Integer.MAX_VALUE means the count could not be evaluated, giving -3. A count of 0 is run
		// once. For example, input 2 with times 3 runs three "input keyevent 21" commands in one
		// exec, and -1 is returned only if exec returns 0.
		if(times != Integer.MAX_VALUE){
			if(times == 0)
				times = 1;
			String[] input2 = new String[times];
			for(int i = 0; i < times; i++)
				input2[i] = "input keyevent " + params[input];
			if(Shell.exec(true, 8000L, input2, null, null) == 0)
				r = -1;
		}
		return r;
	}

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

                final boolean nowTether = resolveBooleanToggle(isTethering, setting);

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

        if (FileUtil.indexOfObject(packageName, pp) == -1)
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
        String ext = ActionSpecs.recordFileExtensions[finalFormat];
        final int outputFormat = ActionSpecs.outputFormatIds[finalFormat];

        final int encoder = ActionSpecs.recordAudioEncoders[getIntParam(action, 3)];

        String path = origPath;

        // Only the first listed extension found at the end is removed before the chosen one is
        // added, so a path x.E1 recorded with extension E2 becomes x.E2, not x.E1.E2.
        for (int i = 0; i < ActionSpecs.recordFileExtensions.length; i++)
        {
            if (path.endsWith("." + ActionSpecs.recordFileExtensions[i]))
            {
                path = path.substring(0, path.length() - ActionSpecs.recordFileExtensions[i].length() - 1);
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
                        if (recorder != null)
                        {
                            recorder.release();
                            recorder = null;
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
                    startMins = FileUtil.toInteger(a[0].trim());
                    lengthMins = FileUtil.toInteger(a[1].trim());
                }
            }
            else
            {
                // else no length specified, use whole current min
                startMins = FileUtil.toInteger(startLength);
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

        if (LightControl.hasLight(lightName))
        {
            LightControl.setBrightness(lightName, targetState);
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

        if (InterruptionFilterHelper.isSupported())
        {
            int mode = ActionSpecs.toModeValue(getIntParam(action, 0));
            TaskerLog.debug("E", "cur mode: " + InterruptionFilterHelper.getFilterName(InterruptionFilterHelper.getCurrentFilter()) + " wanted: " + InterruptionFilterHelper.getFilterName(mode));
            if (InterruptionFilterHelper.setFilter(mode))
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
            KeyCharacterMap keyMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

            List<String> cmds = new ArrayList<String>();

            for (int rep = 0; rep < repeat; rep++)
            {
                String[] words = text.split("\\s+");

                boolean haveWords = !FileUtil.isEmptyArray(words);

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

                        if (FileUtil.isEmptyArray(kevs))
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
                    if (Shell.exec(true, 8000L, s) != 0)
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

        WifiManager wMgr = (WifiManager) ServiceLocator.getService(this, "wifi", "E", "exewnc");

        if (wMgr == null)
            TaskerLog.error("E", ResourceUtil.getString(this, 975, new Object[0]));
        else
        {
            final int code = action.getIntArg(0).getValue();
            final boolean launchCfg = action.getNumberArg(2).isTrue();

            // 3 is WifiManager.WIFI_STATE_ENABLED; with Wi-Fi in any other state nothing is done
            // and -1 is returned.
            if (wMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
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
        return VariableStore.getVariableText(this, action.getStringArg(argIndex).getValue(), false, varBundle);
    }

    public static void clearActiveIds()
    {
        synchronized (activeIds)
        {
            activeIds.clear();
        }
    }

    /**
     * toggleState turns whether car mode is on and the setting into the target state.
     * fromService passes flag 1 to whichever call is made, otherwise 0.
     */
    private void setCarMode(int setting, boolean fromService)
    {
        UiModeManager mgr = (UiModeManager) ServiceLocator.getService(this, "uimode", "E", "dcm");

        final int curMode = mgr.getCurrentModeType();
        final boolean isOn = curMode == Configuration.UI_MODE_TYPE_CAR;
        final boolean toState = resolveBooleanToggle(isOn, setting);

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
    void stopJsi(int sessionId, boolean isError)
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

            String key = ActionSpecs.jsWaitKey(sessionId);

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
    private void playSoundEffect(String actionName, TaskAction action, Bundle varBundle)
    {
        boolean isMMS = action.getCode() == 111;
        boolean useSendTo = FileUtil.getSdkVersion() >= 19;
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
                if (task.isRunning() && task.getRunElapsed() > 600000L)
                {
                    if (ids == null)
                        ids = new LinkedList<Integer>();

                    TaskerLog.debug("E", "task" + task.getName() + ", paused > 600000");
                    ids.add(Integer.valueOf(task.getId()));
                }
            }

            if (!FileUtil.isEmpty((Collection) ids))
            {
                for (Integer id : ids)
                    service.stopTask(id.intValue(), true, false);
            }
        }
    }

    // ends the running tasks with the given id, as finishGroup ends a group; kick wakes the work
    // thread to remove them at once
    void stopTask(int id, boolean end, boolean kick)
    {
        synchronized (tasks)
        {
            for (Task task : (List<Task>) tasks)
                if (task.getId() == id)
                    task.setEnded(end);
        }
        if (kick)
            kickWorkThread();
    }

    /**
     * Argument 0 is evaluated with variables from the bundle and the result is handed to
     * MonitorService as a command.
     */
    private void startMonitor(TaskAction action, Bundle varBundle)
    {
        MonitorService.handleCommand(this, evalArg(action, 0, varBundle));
    }

    /**
     * stopSelfResult stops the service only if startId is the most recent start; the false result
     * is passed back so callers can tell.
     */
    boolean stopSelfSafely(int startId)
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
    boolean stillWaiting(String waitKey)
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
                        VariableStore.clearBuiltinVar(this, 90);
                    else if (ActionSpecs.isPluginWaitKey(waitKey))
                    {
                        TaskerLog.debug("E", "plugin timeout, key " + waitKey);
                        Task task = (Task) groupTasks.get(waitKey);
                        if (task != null)
                        {
                            TaskAction action = task.getCurrentAction();

                            if (action.isReportErrors())
                                task.setError(true);
                        }
                    }
                    else if (waitKey.startsWith("JSI"))
                    {
                        // "JSI" is three characters, so "JSI12" gives session 12; the interpreter
                        // is asked to stop by message 1 through scriptHandler.
                        int sessionId = Integer.parseInt(waitKey.substring(3));

                        TaskerLog.debug("E", "jsi timeout, id " + sessionId);

                        Task task = (Task) groupTasks.get(waitKey);
                        task.setError(true);

                        // ask the interpreter to stop
                        JsInterpreter.sendMessageWithID(scriptHandler, 1, sessionId);
                    }
                    else if (waitKey.equals(ActionSpecs.groupName("Menu", true)))
                        destroyScene("Menu");
                    else if (waitKey.equals(ActionSpecs.enterKeyGroupName()))
                        destroyScene("Enter Key");
                    else if (waitKey.equals(ActionSpecs.groupName("Popup", true)))
                        destroyScene("Popup");
                    else if (waitKey.equals(ActionSpecs.groupName("HTML Popup", true)))
                        destroyScene("HTML Popup");
                    else if (waitKey.equals(ActionSpecs.variableQueryGroupName()))
                    {
                        Scene scene = SceneManager.getScene("Variable Query");
                        if (scene != null)
                            scene.copyElementValue("TextEdit1");

                        destroyScene("Variable Query");
                    }
                    else if (waitKey.equals(ActionSpecs.groupName("Popup Task Buttons", true)))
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
                else if (waitKey.equals(ActionSpecs.groupName("Menu", true)))
                {
                    if (!SceneManager.exists("Menu"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionSpecs.groupName("Popup", true)))
                {
                    if (!SceneManager.exists("Popup"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionSpecs.groupName("HTML Popup", true)))
                {
                    if (!SceneManager.exists("HTML Popup"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionSpecs.variableQueryGroupName()))
                {
                    if (!SceneManager.exists("Variable Query"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionSpecs.groupName("Popup Task Buttons", true)))
                {
                    if (!SceneManager.exists("Popup Task Buttons"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.equals(ActionSpecs.enterKeyGroupName()))
                {
                    if (!SceneManager.exists("Enter Key"))
                        dropWaitTask(waitKey);
                }
                else if (waitKey.startsWith("Shell"))
                {
                    // "Shell" is five characters, so "Shell 7" gives id 7; the task's shell result
                    // is handled before the wait is dropped.
                    int id = Integer.parseInt(waitKey.substring(5).trim());

                    if (Shell.isFinished(id))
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

        final AudioManager audioManager = (AudioManager) ServiceLocator.getService(this, "audio", "E", "dbaa");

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
                if (FileUtil.getSdkVersion() >= 16)
                    curState = FileUtil.getSystemSettingInt(getContentResolver(), vibeSetting) == setType ? 1 : 0;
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
                else if (FileUtil.getSdkVersion() >= 16)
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
     * Two battery screen names are resolved through ActionSpecs.getSettingsIntent; any other name
     * is used as the intent action itself. The result is -1 only when the intent starts.
     */
    private int openSettings(String action)
    {
        // action name is equivalent to settings intent

        int rc = -3;

        Intent intent = null;

        if (action.equals("com.android.settings.BatteryInfo"))
            intent = ActionSpecs.getSettingsIntent(action);
        else if (action.equals("com.android.settings.fuelgauge.PowerUsageSummary"))
            intent = ActionSpecs.getSettingsIntent(action);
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

    // shows the message, then ends the JavaScript session that stopped with it
    private void showStopMessage(int sessionId, String message, boolean isError)
    {
        postTaskText(null, message, 1);
        stopJsi(sessionId, isError);
    }

    private void showStopMessageFromRes(int sessionId, int msgId)
    {
        // Loads the string resource msgId and shows it for the session, passing false.
        showStopMessage(sessionId, ResourceUtil.getString(this, msgId), false);
    }

    /**
     * Sends the base64 payload from slot 2 as a data SMS on the port from slot 1 to each
     * comma-separated number in slot 0. The status stays -3 unless the recipient loop is reached.
     */
    private int composeSms(String taskName, TaskAction action, Bundle vars) {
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
                final Task task = (Task) service.tasks.get(index);
                if (task.isFinished()) {
                    TaskerLog.logInfo("E", "remove finished task from q: " + task.getName());
                    service.tasks.remove(index);
                    RunLog.addEntry(service, service.prefs,
                            task.isFlagSet(2) ? RunLogEntry.ExitErr : RunLogEntry.ExitOK, task);
                    service.notifyParentTask(task);
                    service.refreshEnabledGroups();
                    broadcastTaskComplete(service, task.getName(), task.getOrigin(), !task.isFlagSet(2));
                    service.notifyListeners(task.getResultCode(), task.getFlags());
                    removedAny = true;
                }
            }
            if (removedAny)
                service.updateStatus();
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
        AudioManager audioManager = (AudioManager)ServiceLocator.getService(this, AUDIO_SERVICE, "E", "saf");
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

        final AudioManager audioManager = (AudioManager)ServiceLocator.getService(this, AUDIO_SERVICE, "E", "exesm");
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

            TaskerLog.logInfo("E", taskName + ": " + VariableStore.silentModeName(audioManager.getRingerMode())
                    + " -> " + VariableStore.silentModeName(newRingerMode));

            // On Lollipop and later, silent is reached by setting the priority interruption filter
            // instead of calling setRingerMode. The other modes save the current filter, set the
            // ringer, and then restore the filter, so the filter in force before the call is kept.
            if (FileUtil.isLollipopOrLater()) {
                // compatibility shim for API 21
                if (newRingerMode == AudioManager.RINGER_MODE_SILENT) {
                    TaskerLog.logInfo("E", "lollipop compat, set filter to priority");
                    InterruptionFilterHelper.setFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
                else {
                    final int filter = InterruptionFilterHelper.getCurrentFilter();
                    TaskerLog.logInfo("E", "current filter " + filter);
                    audioManager.setRingerMode(newRingerMode);
                    InterruptionFilterHelper.setFilter(filter);
                }
            }
            else
                audioManager.setRingerMode(newRingerMode);
            TaskerLog.logInfo("E", "now: " + VariableStore.silentModeName(audioManager.getRingerMode()));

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
            addExtraFromString(intent, firstExtra);

        final String secondExtra = evalArg(action, 5, vars);
        if (!TextUtils.isEmpty(secondExtra))
            addExtraFromString(intent, secondExtra);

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

        final String arrayName = evaluateActionText(this, action, 0, vars);
        if (arrayName != null) {
            // The selector value indexes ArrayProcessMode.values() directly. A value outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            final ArrayProcessMode mode = ArrayProcessMode.values()[getIntParam(action, 1)];
            // Names are fetched for every mode except Squash. Sorts reorder only the values, so
            // the sorted values are written back onto the unchanged element names.
            final boolean wantNames = mode != ArrayProcessMode.Squash;
            final boolean keepPositions = mode == ArrayProcessMode.Squash || mode == ArrayProcessMode.RotateLeft
                    || mode == ArrayProcessMode.RotateRight || mode == ArrayProcessMode.Reverse
                    || mode == ArrayProcessMode.RemoveDuplicates;
            final boolean removeGaps = mode == ArrayProcessMode.Squash || mode == ArrayProcessMode.RemoveDuplicates;

            final List names = VariableStore.getVarNamesWithPrefix(this, arrayName, wantNames, vars);
            final List values = VariableStore.takeListValues(this, arrayName, keepPositions, removeGaps, vars);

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
                    Collections.sort(duplicateIndices, new DescendingIntegerComparator(this));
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
                    Collections.sort(values, new CaseInsensitiveComparator(this));
                    break;
                case SortAlphaCaselessReverse:
                    Collections.sort(values, new ReverseCaseInsensitiveComparator(this));
                    break;
                case SortLengthShortestFirst:
                    Collections.sort(values, new LengthAscendingComparator(this));
                    break;
                case SortLengthLongestFirst:
                    Collections.sort(values, new LengthDescendingComparator(this));
                    break;
                default:
                    break;
            }

            // Squash writes the values back as a packed array under the array name. The other
            // modes assign each value to its element name, choosing local or global storage from
            // the array name. Listeners are notified in every case.
            if (mode == ArrayProcessMode.Squash)
                VariableStore.storeArrayValues(this, arrayName, values, vars);
            else if (VariableStore.isLocalName(arrayName))
                VariableStore.storeMultipleLocal(names, values, vars);
            else
                VariableStore.storeMultiple(this, names, values);

            VariableStore.broadcastSetVarBundle(this, arrayName, vars);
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
        final String[] commands = ResourceUtil.getStringArray(this, 82);
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", commands[index]);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
    }

    /**
     * Copies the list under its own monitor before calling out. A listener that adds or removes
     * listeners during onQueueChange changes the list, not the array being iterated, so the loop
     * cannot fail with ConcurrentModificationException.
     */
    void notifyListeners(int id, int value) {
        synchronized (listeners) {
            final Object[] snapshot = listeners.toArray();
            for (Object listener : snapshot)
                ((ExecutionListener) listener).onTaskFinished(id, value);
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
        intent.putExtra("raf", RunMode.Exe.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // The proxy group and the active flag are set before launching. If the launch fails, both
        // are undone in reverse order and the method returns -4. If the launch succeeds, both stay
        // set.
        dismissTask("Proxy Group");
        setProxyActive(true, "doQueryAction");
        if (!startIntentWithFlags(intent, true)) {
            setProxyActive(false, "doQueryAction (failed)");
            dropWaitTask("Proxy Group");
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
                    if (Shell.exec(true, 7000, cmd) == 0)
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
        final String arrayName = evaluateActionText(this, action, 0, vars);
        if (arrayName != null) {
            if (VariableStore.getVarNamesWithPrefix(this, arrayName, false, vars).size() > 0)
                VariableStore.takeListValues(this, arrayName, false, true, vars);
            status = -1;
        }
        return status;
    }

    /**
     * For button 1 (pause), nothing is sent when no music is active.
     */
    private void toggleMediaButton(int buttonIndex) {
        if (buttonIndex == 1) {
            final AudioManager audioManager = (AudioManager)ServiceLocator.getService(this, AUDIO_SERVICE, "E", "dmcvb");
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
                (ConnectivityManager)ServiceLocator.getService(this, CONNECTIVITY_SERVICE, "E", "dmdd");

        if (connectivityManager == null) {
            status = -3;
        }
        else if (!CompatHelper.isAvailable()) {
            TaskerLog.logWarn("E", "can't toggle mobile data");
            status = -3;
        }
        else {
            final boolean currentState = CompatHelper.isMobileDataEnabled(connectivityManager);
            final boolean newState = resolveBooleanToggle(currentState, newValSpecialCase);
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
                status = Shell.exec(true, 7000, command) == 0 ? -1 : -3;

                if (status != -1)
                {
                    // retry without -f
                    command = "rm " + FileUtil.quote(file.toString());
                    status = Shell.exec(true, 7000, command) == 0 ? -1 : -3;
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
            service.updateStatus();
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
                    if (Shell.exec(true, 7000, cmd) == 0)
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
    private int querySceneElement(TaskAction action, Bundle vars)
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
        final TelephonyManager tm = (TelephonyManager)ServiceLocator.getService(this, TELEPHONY_SERVICE, "E", "doNM");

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
            wanted2 = ActionSpecs.getNetworkMode(encodedInt);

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
    private int getNotificationId(String key) {
        return getNotificationIdPrefs().getInt(key, -1);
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
                if (Shell.exec(true, 60000, "cp -r " + FileUtil.quote(src.toString()) + " " + FileUtil.quote(dest.toString())) == 0)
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
    private boolean hasNotificationPackage(int groupCode) {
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
        return Shell.exec(true, 10000, cmd) == 0 ? -1 : -3;
    }

    /**
     * A scene that doesn't exist is only logged and still returns -1. The method returns -3 only
     * when an existing scene fails to be destroyed.
     */
    private int destroyScene(String sceneName) {
        int retval = -1;
        if (!SceneManager.exists(sceneName)) {
            final String err = "doDestroyScene: " + sceneName + ": doesn't exist";
            TaskerLog.logInfo("E", err);
        }
        else {
            final boolean status = SceneManager.destroy(this, sceneName, true);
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
            if (deleteContents || FileUtil.isEmptyArray(file.list()))
            {
                int status;
                if (useRoot)
                {
                    // A recursive delete uses rm -r -f, and a non-recursive one uses rmdir, each
                    // with a 7-second timeout.
                    String command2 = deleteContents ? "rm -r -f" : "rmdir";
                    command2 += ' ';
                    command2 += FileUtil.quote(file.toString());

                    status = Shell.exec(true, 7000, command2) == 0 ? -1 : -3; // can be dir or file here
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
                if (Shell.exec(true, 7000, cmd) == 0)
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

	/**
	 * Builds a clock-app timer intent from the length in slot 0, the message in slot 1 and the UI
	 * flag in slot 2.
	 */
	private int setTimer(TaskAction a, Bundle vars) {
		int result = -3;
		
		final int secs = evaluateIntArg(a, 0, vars);

		// MAX_VALUE means the length would not evaluate, so no intent is sent and the result stays
		// -3.
		if (secs != Integer.MAX_VALUE) {
		
			final String message = evalArg(a, 1, vars);
		
			boolean containsSkipUi =
					isSlotActive(a, 2);
			
			Intent i = new Intent(android.provider.AlarmClock.ACTION_SET_TIMER);
			// A zero or negative length leaves EXTRA_LENGTH out, so the clock app chooses the
			// length itself.
			if (secs > 0)
				i.putExtra(android.provider.AlarmClock.EXTRA_LENGTH, secs);
			// The flag is inverted: an active slot 2 means the timer UI is shown.
			i.putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI, !containsSkipUi);
			if(message.length() > 0)
				i.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, message);

			// The action succeeds only if the intent was actually started.
			if (startIntentWithFlags(i, true))
				result = -1;
		}

		return result;
	}

	/**
	 * Maps 0 to night mode off, 1 to on, and any other value to automatic.
	 */
	private void setNightMode(int nightModeWanted) {
		final UiModeManager uimm = (UiModeManager) ServiceLocator.getService(this, Context.UI_MODE_SERVICE, "E", "dnm");
		final int current = uimm.getNightMode();
		int wanted = UiModeManager.MODE_NIGHT_AUTO;
		switch (nightModeWanted) {
			case 0:
				wanted = UiModeManager.MODE_NIGHT_NO;
				break;
			case 1:
				wanted = UiModeManager.MODE_NIGHT_YES;
				break;
		}
		TaskerLog.logInfo("E","night: cur: " + current + " wanted: " + wanted);
		// Writing only on a change skips a redundant call when the mode already matches.
		if (current != wanted)
			uimm.setNightMode(wanted);
	}

	private static boolean isRunning(String name) {
		synchronized (activeIds) {
			return activeIds.contains(name);
		}
	}

	/**
	 * Loads the icon or image from slot 0 into the shared bitmap, scaled to the square size in
	 * slot 1.
	 */
	private int loadIcon(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		// Any earlier bitmap is dropped first, so a failed load leaves no image loaded rather than
		// the old one.
		releaseBitmap();

		int targetSize = evaluateIntArg(a, 1, vars);

		if (targetSize != Integer.MAX_VALUE) {
			IconSource icon = a.getLocationArg(0).resolve(this, vars);
			// A size of zero or less passes -1 for both dimensions instead of a target size.
			final int fixedWidth = targetSize > 0 ? targetSize : -1;
			final int fixedHeight = fixedWidth;

			try {
				synchronized (cacheLock) {
					cachedBitmap = icon.load(this, fixedWidth, fixedHeight, "exe/doLoadImage");
					if (cachedBitmap == null)
						TaskerLog.logWarn("E", "no bitmap from icon " + icon.getUri(this));
					else {
						Uri uri = icon.getUri(this);
						result = -1;

						// EXIF orientation is applied only to file URIs and only when slot 2 is
						// active; its result replaces the -1.
						if (uri != null && "file".equals(uri.getScheme())
								&& isSlotActive(a, 2)) {
							result = applyExifOrientation(caller, uri, vars);
						}
					}
				}
			}
			catch (OutOfMemoryError oome) {
				TaskerLog.logWarn("E", caller + ": oom");
			}
			catch (Exception e) {
				TaskerLog.logException("E", caller, e);
			}
		}

		return result;
	}

	private int copyFile(TaskAction a, Bundle vars) {
		int result = -3;

		String srcPathName = evalArg(a, 0, vars);
		String dstPathName = evalArg(a, 1, vars);
		
		if (FileUtil.copyTree(new File(srcPathName), new File(dstPathName), isSlotActive(a, 2)))
			result = -1;

		return result;
	}

	/**
	 * The multiply is done in long: 3,000,000 secs gives 3,000,000,000 ms, which would overflow an
	 * int.
	 */
	private static long futureMillis(int secs) {
		return System.currentTimeMillis() + (secs * 1000L);
	}

	private static String normaliseSceneName(String s) {
		return s;
	}
	
	/**
	 * Reads a one-character prefix followed by a number: "o100" gives 100, "o200" logs and gives
	 * -1, and "o" alone gives -1. Only 0 to 127 inclusive is accepted.
	 */
	private static int parseVelocity(String part) {
		int velocity = -1;
		if (part.length() == 1)
			TaskerLog.logWarn("E", "ignoring empty velocity in " + part);
		else {
			String velop = part.substring(1);
			Integer v = FileUtil.parseInt(velop);
			if (v == null)
				TaskerLog.logWarn("E", "bad o spec: " + velop);
			else {
				if (v >= 0 && v <= 127)
					velocity = v;
				else
					TaskerLog.logWarn("E", "bad velocity index: " + v);
			}
		}
		
		return velocity;
	}


	/**
	 * Slot 0 picks a BitmapUtils.filter variant and slot 1 supplies its numeric parameter. Mode 4
	 * ignores that parameter, but it must still evaluate.
	 */
	private int applyImageMode(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		synchronized (cacheLock) {
			if (cachedBitmap == null)
				TaskerLog.logWarn("E", caller + ": no image loaded");
			else {
				Bitmap newBitmap = null;

				int param = evaluateIntArg(a, 1, vars);

				if (param != Integer.MAX_VALUE) {
					try {
						switch (getIntParam(a, 0)) {
							case 0:
								newBitmap = BitmapUtils.filter(cachedBitmap, param);
								break;
							case 1:
								newBitmap = BitmapUtils.filter(cachedBitmap, 3, false, param);
								break;
							case 2:
								newBitmap = BitmapUtils.filter(cachedBitmap, 2, false, param);
								break;
							case 3:
								newBitmap = BitmapUtils.filter(cachedBitmap, 1, false, param);
								break;
							case 4:
								newBitmap = BitmapUtils.filter(cachedBitmap);
								break;
							case 5:
								newBitmap = BitmapUtils.filter(cachedBitmap, 0, true, param);
								break;
							default:
								TaskerLog.logWarn("E", caller + ": unknown mode");
								break;
						}
						// The shared bitmap is replaced only when the filter produced one;
						// otherwise the old image stays and the result is -3.
						if (newBitmap != null) {
							cachedBitmap = newBitmap;
							result = -1;
						}
					} catch (OutOfMemoryError e) {
						TaskerLog.logWarn("E", caller + ": oom");
					}
				}
			}
		}
		return result;
	}

	private int setWidget(TaskAction a, Bundle vars) {
		String uriText = evalArg(a, 0, vars);
		
		// Slot 1 is turned into a TaskTimer by ordinal; a false return from performAction fails
		// the action.
		if (!TaskerAppWidgetConfigure.performAction(this, TaskTimer.fromOrdinal(getIntParam(a, 1)), uriText, null))
			return -3;

		return -1;
	}

	/**
	 * Delays the service by the "lmp" preference in milliseconds, 1000 when unset.
	 */
	static void applyLmpDelay(ExecuteService service) {
		service.waitFor((long) service.prefs.getInt("lmp", 1000));
	}

	private int saveImage(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		synchronized (cacheLock) {
			if (cachedBitmap == null)
				TaskerLog.logWarn("E", caller + ": no image loaded");
			else {
				// The release flag is read up front, but the bitmap is released only after a
				// successful compress.
				boolean release = isSlotActive(a, 2);

				File file = getFile(
						evalArg(a, 0, vars),
						caller, false, true, false);

				int quality = readIntParam(this, a, 1, true, true, vars);
				
				// Only 1 to 100 is accepted; an unevaluated quality (MAX_VALUE) lands in the "bad
				// quality" branch.
				if (quality <= 0 || quality > 100)
					TaskerLog.logWarn("E", caller + ": bad quality " + quality);
				else if (quality != Integer.MAX_VALUE && file != null &&
						BitmapUtils.saveBitmap(cachedBitmap, file, BitmapUtils.imageFormat(file), quality)) {
					result = -1;

					if (release)
						releaseBitmap();
				}
			}
		}

		return result;
	}
	

	private int setAlarmTime(TaskAction a, Bundle vars) {
		int result = -3;
		
		String uriText = evalArg(a, 0, vars);
		
		// Hour, minute, month and day come from slots 1 to 4; any MAX_VALUE aborts with -3.
		int hour = runTask(a, 1, true, false, vars);
		int minute = runTask(a, 2, true, false, vars);
		int month = runTask(a, 3, true, false, vars);
		int day = runTask(a, 4, true, false, vars);

		
		if (hour != Integer.MAX_VALUE && minute != Integer.MAX_VALUE && month != Integer.MAX_VALUE && day != Integer.MAX_VALUE) {
			// The array is ordered day, month, minute, hour, the reverse of the slot order.
			final int vals[] = new int[] { day, month, minute, hour };
			if (TaskerAppWidgetConfigure.performAction(this, TimerUnit.SetTime, uriText, vals))		
				result = -1;
		}
			
		return result;
	}

	/**
	 * Sets timeToLeave, then stops the worker thread. If the worker is blocked or waiting, the
	 * join is retried after 500 ms through ExecuteServiceRunner so the caller is not blocked.
	 * Otherwise it joins until workThread is cleared. new Handler() needs a Looper on the calling
	 * thread.
	 */
	final void joinWorkThread()
	{
		synchronized (timeToLeave) {
			TaskerLog.logInfo("E", "join: set timeToLeave");

			timeToLeave = true;

			if (workThread == null)
				TaskerLog.logInfo("E", "joinWorkThread: null, maybe it was never created");
			else {
				workThread.interrupt();

				Thread.State state = FileUtil.threadState(workThread);

				if (state != null &&
					(state.equals(Thread.State.BLOCKED) || state.equals(Thread.State.WAITING) || state.equals(Thread.State.TIMED_WAITING)))
				{
					TaskerLog.logInfo("E", "workthread blocked, try again in 500ms");
					new Handler().postDelayed(	new ExecuteServiceRunner(this),
												500L);
				}
				else {
					// The loop retries the join if this thread is interrupted, so workThread is
					// cleared only after the worker has really ended.
					while (workThread != null) {
						try {
							TaskerLog.logInfo("E", "join");
							workThread.join();
							TaskerLog.logInfo("E", "joined");
							workThread = null;
						} catch (InterruptedException e) {
							TaskerLog.logInfo("E", "interrupted during thread join");
						}
					}
				}
			}
		}
	}
	
	/**
	 * The size is read under the tasks monitor, the same lock exeThreadTidyUp uses while walking
	 * the list.
	 */
	final int taskCount()
	{
		int result = 0;
		synchronized(tasks) {
			result = tasks.size();
		}
		return result;
	}

	/**
	 * With nothing to run but waits pending, sleeps until the nearest wait expiry, a second at
	 * most so that waits ended by a state change are seen; kickWorkThread cuts it short.
	 */
	final void waitForPendingKeys()
	{
		long now = System.currentTimeMillis();
		long delay = 1000L;
		synchronized (waitingKeys) {
			for (Object key : waitingKeys) {
				Long expiry = (Long) expiryMap.get(key);
				if (expiry != null && expiry.longValue() - now < delay)
					delay = Math.max(expiry.longValue() - now, 10L);
			}
		}
		waitFor(delay);
	}

	/**
	 * Replaces the shared bitmap with a rotated, flipped, resized or cropped copy, chosen by the
	 * action code. The old bitmap is recycled only after the new one exists.
	 */
	private int transformImage(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		synchronized (cacheLock) {
			if (cachedBitmap == null) {
				TaskerLog.logWarn("E", caller + ": no image loaded");
			} else {
				int w = cachedBitmap.getWidth();
				int h = cachedBitmap.getHeight();
				int x = 0;
				int y = 0;
				Matrix m = new Matrix();
				boolean doit = true;

				switch (a.getCode()) {
					case 191:
						int direction = getIntParam(a, 0);
						// Slot 1 counts 45-degree steps from one: 0 gives 45, 3 gives 180;
						// direction 1 turns the other way.
						int deg = 45 * (getIntParam(a, 1) + 1);
						if (direction == 1)
							deg = 0 - deg;
						m.postRotate(deg);
						break;
					case 190:
						direction = getIntParam(a, 0);
						// Direction 0 mirrors left to right; any other value mirrors top to
						// bottom.
						if (direction == 0)
							m.preScale(-1, 1);
						else
							m.preScale(1, -1);
						break;
					case 193:
						final int targetW = evaluateIntArg(a, 0, vars);
						final int targetH = evaluateIntArg(a, 1, vars);

						if(targetW == Integer.MAX_VALUE || targetH == Integer.MAX_VALUE)
							doit = false;
						else {    
							final float aspect = (float)w/h;
							int resizeWidth = targetW;
							int resizeHeight = targetH;

							TaskerLog.logInfo("E", "old: " + w + "*" + h
												 + " new " + resizeWidth + "*" + resizeHeight
												 + " aspect: " + aspect);

							// A non-positive side is derived from the aspect ratio: a 400x200
							// image with target 100x0 has aspect 2.0, so the height becomes 50. If
							// both sides are non-positive, nothing is done and the result is -3.
							if (resizeWidth <= 0) {
								if (resizeHeight <= 0)
									doit = false;
								else
									resizeWidth = (int)(resizeHeight * aspect);
							}
							else {
								if (resizeHeight <= 0)
									resizeHeight = (int)(resizeWidth / aspect);
							}

							TaskerLog.logInfo("E", "new " + resizeWidth + "*" + resizeHeight + " aspect: " + aspect);
							if (doit) {
								// A resize to the current size succeeds without creating a new
								// bitmap.
								if (resizeWidth != w || resizeHeight != h) {
									m.postScale((float)resizeWidth / w, (float)resizeHeight / h);
								}
								else {
									doit = false;
									result = -1;
								}
							}
						}
						break;
					case 189:
						final int left = readIntParam(this, a, 0, true, true, vars);
						final int right = readIntParam(this, a, 1, true, true, vars);
						final int top = readIntParam(this, a, 2, true, true, vars);
						final int bottom = readIntParam(this, a, 3, true, true, vars);
						// The crop values are percentages cut from each edge. For w=200, left 10
						// and right 20: x=20, and the width becomes 200 - (40 + 20) = 140.
						x = (int)(w * (left / 100.0f));
						w -= (int)(w * (right / 100.0f)) + x;
						y = (int)(h * (top / 100.0f));
						h -= (int)(h * (bottom / 100.0f)) + y;

						if (w <= 0 || h <= 0) {
							TaskerLog.logWarn("E", caller + ": bad resolved dimensions: "
									+ x + "," + y + " " + w + "x" + h);
							doit = false;
						}
						// A null matrix makes createBitmap copy the region without any transform.
						m = null;
						break;
				}

				Bitmap result1 = null;
				if (doit) {
					try {
						result1 = Bitmap.createBitmap(cachedBitmap, x, y, w, h, m, true);
					} catch (OutOfMemoryError e) {
						TaskerLog.logWarn("E", caller + ": oom");
					}
				}

				if (result1 != null) {
					cachedBitmap.recycle();
					cachedBitmap = result1;
					result = -1;
				}
			}
		}
		return result;
	}

	
	/**
	 * Writes one monitor preference picked by slot 0. Slot 1 is the numeric value and slot 2 the
	 * boolean value. Timing values are checked against the related stored timeouts first; any
	 * error logs, returns -3 and writes nothing.
	 */
	private int setPref(String caller, TaskAction a, Bundle vars) {
		int result = -1;

		final int pref = getIntParam(a, 0);
		final int value = evaluateIntArg(a, 1, vars);
		final boolean bValue = isSlotActive(a, 2);

		String name = null;
		String errorMsg = null;
		
		boolean isLong = true;
		boolean isBoolean = false;
		
		// Current timeouts, with their defaults, are read once for the cross-checks below.
		final long timeoutWifi = prefs.getLong("wip", 10L);
		final long timeoutBt = prefs.getLong("bttp", 15L);
		final long timeoutOff = prefs.getLong("sows", 60L);
		final long periodOff = prefs.getLong("lfdd", 600L);

		switch (pref) {
			case 10:
				isLong = false;
				name = "csnipD";
				break;
			case 11:
				isLong = false;
				isBoolean = true;
				name = "workForLoc";
				break;
			case 12:
				isLong = false;
				isBoolean = true;
				name = "wakeForLoc";
				break;
			case 13:
				isLong = false;
				isBoolean = true;
				name = "mFn";
				// The write and the change notice are skipped when the stored value already
				// matches.
				if (bValue == prefs.getBoolean("mFn", true))
					name = null;
				break;
			case 0:
				if (value < 100L)
					errorMsg = "min value 100";
				else if (errorMsg == null)
					name = "lperiod";
				break;
			case 2:
				// For example, with the wifi timeout at 10, a value of 25 passes, since 10 is not
				// greater than 25 - 15.
				if (value < 25L)
					errorMsg = "wifi check time must be at least 25 secs";
				else if (timeoutWifi > value - 15) 
					errorMsg = "wifi check time must be at least 15 secs greater than wifi timeout";
				else if (errorMsg == null)
					name = "wfpiod";
				break;
			case 1:
				if (value < 25L)
					errorMsg = "BT check time must be at least 25 secs";
				else if (timeoutBt > value - 15) 
					errorMsg = "BT check time must be at least 15 secs greater than BT timeout";
				else if (errorMsg == null)
					name = "btpiod";
				break;
			case 3:
				// The check period must be greater than the stored GPS timeout, 90 when unset.
				if (value > prefs.getLong("gupt", 90L))
					name = "guped";
				else
					errorMsg = "GPS check time must be > GPS timeout";
				break;
			case 4:
				name = "luped";
				break;
			case 5:
				// The GPS timeout must be below the stored GPS check period, 120 when unset.
				if (value < prefs.getLong("guped", 120L))
					name = "gupt";
				else
					errorMsg = "GPS check timeout must be < GPS check time";
				break;
			case 6:
				if (timeoutOff > value - 5) 
					errorMsg = "off check time must be at least 5 seconds > off check timeout";
				else if (value < 25L)
					errorMsg = "off check time must be > 25 secs";
				else if (errorMsg == null)
					name = "lfdd";
				break;
			case 7:
				if (timeoutWifi > value - 15L)
					errorMsg = "off check timeout must be at least 15 seconds > wifi timeout";
				else if (value > periodOff - 5L)
					errorMsg = "off check timeout must be minimally 5 secs < off check time";
				else if (errorMsg == null)
					name = "sows";
				break;
			case 8:
				if (value > prefs.getLong("btpiod", 120L) - 15L) 
					errorMsg = "BT check timeout must be at least 15 secs < BT check time";
				else if (value > timeoutOff - 15L) 
					errorMsg = "BT check timeout must be at least 15 secs < off check timeout";
				else if (errorMsg == null)
					name = "bttp";
				break;
			case 9:
				if (value > prefs.getLong("wfpiod", 120L) - 15L) 
					errorMsg = "wifi check timeout must be at least 15 secs < wifi check time";
				else if (value > timeoutOff - 15L) 
					errorMsg = "wifi check timeout must be at least 15 secs < off check timeout";
				else if (errorMsg == null)
					name = "wip";
				break;
			case 14:
				isLong = false;
				isBoolean = false;
				name = "accelWhenOff";
				break;
			case 15:
				isLong = false;
				isBoolean = false;
				name = "proxWhenOff";
				break;
			case 16:
				isLong = false;
				isBoolean = false;
				name = "lightWhenOff";
				break;
			case 17:
				isLong = false;
				isBoolean = false;
				name = "pressureWhenOff";
				break;
			case 18:
				isLong = false;
				isBoolean = false;
				name = "tempWhenOff";
				break;
				
			case 19:
				isLong = false;
				isBoolean = false;
				name = "humidityWhenOff";
				break;

			case 20:
				isLong = false;
				isBoolean = false;
				name = "magnetWhenOff";
				break;
				
			case 21:
				isLong = false;
				isBoolean = false;
				name = "stepsWhenOff";
				break;
				
			default:
				errorMsg = "unknown pref: " + pref;
				break;
		}

		if (errorMsg != null) {
			TaskerLog.logWarn("E", caller + ": " + errorMsg);
			result = -3;
		}
	
		if (name != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			// The storage type follows the flags: long for the timing cases, boolean for 11 to 13,
			// and int for the rest.
			if (isLong) {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + value);
				editor.putLong(name, value);
			}
			else if(isBoolean) {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + bValue);
				editor.putBoolean(name, bValue);
			}
			else {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + value);
				editor.putInt(name, value);
			}
			// commit writes synchronously, so MonitorService reads the new value when notified.
			editor.commit();

			// inform service immediately of changes
			MonitorService.notifyPrefChanged(this, name);
		}

		return result;
	}
	
	/**
	 * Logs one line per queued task with its id, label, codes, priority, current action index,
	 * queue time and description.
	 */
	private void logTasks() {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task)tasks.get(i);
			TaskerLog.logInfo("E", "q" + Integer.toString(i) + ": id: " + t.getTaskId() +
						(!t.hasLabel() ? "" : " n: " + t.getLabel()) +
						" eid: " + t.getResultCode() +
						" gid: " + t.getResultIndex() +
						" p: " + t.getPriority() + (t.isRunning() ? "P" : "") +
						" a: " + t.getCurrentIndex() +
						" qt: " + t.getElapsedSeconds() +
						t.getDescription(this.getResources(), 3, true));
		}
	}

	/**
	 * Runs at worker exit: cleans up, refreshes the status and, only when leaving, destroys scenes
	 * still being waited on.
	 */
	static void exeThreadTidyUp(ExecuteService service) {
		TaskerLog.logInfo("E", "exe thread tidy up");
		service.updateLocationListeners(true, true, true, true);
		service.onSpeechCompleted("exeThreadTidy", null, false);
		if (service.timeToLeave) {
			for (String s : (Set<String>) service.waitingGroups) {
				if (s.startsWith("Scene Group ")) {
					// Strips the 12-character "Scene Group " prefix to get the scene name.
					String sceneName = s.substring(12);
					TaskerLog.logInfo("E", "exeThreadTidyUp: timetoleave, destroy waiting: " + sceneName);
					service.destroyScene(sceneName);
				}
			}
		}
		synchronized (service.tasks) {
			for (Task t : (List<Task>) service.tasks) {
				// Every task still queued at this point is logged as killed on exit.
				RunLog.addEntry(service, service.prefs, RunLogEntry.ExitKill, t);
			}
		}
		Looper looper = Looper.myLooper();
		if (looper != null) {
			// Quits the calling thread's loop; the null check covers threads that have no Looper.
			looper.quit();
		}
	}

	/**
	 * Plays the file from slot 0 at the volume in slot 1, with the boolean from slot 2 and the
	 * stream from slot 3. When playback fails, it reports an error with the caller and the file
	 * title.
	 */
	private int saveFile(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		File file = getFile(
				evalArg(a, 0, vars),
				caller, true, true, false);
		int vol = evaluateIntArg(a, 1, vars);
		int stream = getIntParam(a, 3);
		
		if (file != null && vol != Integer.MAX_VALUE) {
			if (playMusicFile(file, vol, a.getNumberArg(2).getBoolean(), stream))
				result = -1;
			else
				reportError(1602,
						new Object[] { caller, getFileTitle(file) });
		}

		return result;
	}

	/**
	 * True when any queued task asks to keep the device awake.
	 */
	private boolean hasActiveTask() {
		boolean result = false;
		
		for (Task t : (List<Task>) tasks) {
			if (t.isStayAwake()) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the slot 1 text to the file from slot 0. Slot 3 adds a trailing newline, and the slot
	 * 2 flag is passed as the third argument to writeString.
	 */
	private int writeText(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		File file = getFile(
				evalArg(a, 0, vars),
				caller, false, true, false);
		if (file != null) {
			String text = evalArg(a, 1, vars);

			if (isSlotActive(a, 3))
				text += "\n";

			if (FileUtil.writeString(text, file, isSlotActive(a, 2)))
				result = -1;
		}

		return result;
	}

	/**
	 * Acts only while the "E" lock is held, re-setting it to the inverse of hasActiveTask.
	 */
	final void updateStatus()
	{
		if (LockManager.isHeld("E")) {
			LockManager.acquire(this, "E", !hasActiveTask(), false);
		}			
	}
	
	/**
	 * Reads the whole file into memory and stores its Base64 text in the variable named by slot 1.
	 * A null name or a missing file gives -3.
	 */
	private int encodeFileToVar(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		String name = evaluateActionText(this, a, 1, vars);
		String pathName = evalArg(a, 0, vars);
		if (name != null) {
			File f = getFile(pathName, caller, true, true, false);
			if (f != null) {
				byte[] data = FileUtil.readBytes(f);
				if (data == null)
					TaskerLog.logWarn("E", caller + ": " + name + ": no value");
				else {
					// Flag 0 is Base64.DEFAULT, which wraps the output into lines.
					String encoded = Base64.encodeToString(data, 0);
					if (TextUtils.isEmpty(encoded))
						TaskerLog.logWarn("E", caller + ": base 64 encoding failed");
					else {
						VariableStore.storeVariable(this, name, encoded, true, vars, caller);
					
						result = -1;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The reverse of encodeFileToVar: takes the variable named by slot 0, from the bundle or the
	 * store, and writes its decoded bytes to the file in slot 1.
	 */
	private int decodeVarToFile(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		String name = evaluateActionText(this, a, 0, vars);
		String pathName = evalArg(a, 1, vars);
		if (name != null) {
			File f = getFile(pathName, caller, false, true, false);
			if (f != null) {
				String encoded = VariableStore.getVarFromBundleOrStore(this, name, vars);
				if (TextUtils.isEmpty(encoded))
					TaskerLog.logWarn("E", caller + ": " + name + ": no value");
				else {
					byte[] data = Base64.decode(encoded.getBytes(), 0);
					// An empty decode result is treated as failure, so no empty file is written.
					if (data == null || data.length == 0)
						TaskerLog.logWarn("E", caller + ": decoding failed, is the data base 64 ?");
					else {
						if (FileUtil.writeBytes(data, f)) {
							result = -1;
						}
					}
				}
			}
		}
		
		return result;
	}

    // picks the queued task to run next; null if none
    final Task chooseNextTask() {
        if(tasks.size() > 0)
        {
        	Map ridBaseTimeMap = new HashMap();
        	final int minPri = getMaxWaitingPriority();
        	long lowestWait = Long.MAX_VALUE;
        	Map pidLowestPriMap = new HashMap();
        	
        	for(Task task2 : (List<Task>)tasks)
        	{
        		if(!task2.isRunning()) {
	        		pidLowestPriMap.put(task2.getResultCode(), findMaxFlaggedPriority(task2));

	        		final int pid = task2.getParentId(); 
	        		if(pid != -1)
	        		{
	        			long known = ridBaseTimeMap.containsKey(pid) ? ((Long)ridBaseTimeMap.get(pid)).longValue() : Long.MAX_VALUE;
	        			long baseTime = task2.getBaseTime();
	        			// keep the earliest base time per parent
	        			if(baseTime < known)
	        				ridBaseTimeMap.put(pid, baseTime);
	        		}
        		}
        	}
        	
        	int topPri = -1;
        	int tc = -1;

        	// pass 0: non-wait actions by priority, pass 1: wait actions by shortest wait
        	for(int pass = 0; pass < 2; pass++)
        	{
                for(int qi = tasks.size() - 1; qi >= 0; qi--) {
                	Task task = (Task)tasks.get(qi);
	        		if(!task.isRunning()) {
	                	final int pid = task.getParentId(); 
	                	final TaskAction ta = task.getCurrentAction();
	                   	final int actionCode = ta.getCode();
	                	
	                	final int firstPass = (actionCode != 30 && actionCode != 35) ? 0 : 1;

	                	int priority = task.getPriority();

	                	if(pid != -1 && task.getBaseTime() > ((Long)ridBaseTimeMap.get(pid)).longValue()) {
	                		TaskerLog.logInfo("E", "qc: reject: earlier received from same pid (" + pid + ") in queue" + task.getNameOrId());
	                	}
	                	else if(
	                		task.hasFlaggedIds() && 
	                		((Integer)pidLowestPriMap.get(task.getResultCode())).intValue() >= priority
	                	) {
	                		TaskerLog.logInfo("E", "qc: REJ: have higher pri child " + task.getNameOrId());
	                	}
	                	else if(pass == firstPass) {
	                		if(pass == 0) {
	                			if(priority > topPri && priority >= minPri)
	                			{
			                		final String group = ActionSpecs.getDisplayText(this, ta, task.getLocalVars(), task.getTaskId());
			                		
			                		if(
			                				// a speech task is already running
			                				(group != null && group.equals("Speech Group") && tts != null && waitingKeys.contains("Speech Group")) ||
			                				(group != null && group.equals("Fix Group") && (gpsFixActive || netFixActive)) ||
			                				// this group is already running
			                				(group != null && groupTasks.containsKey(group))
			                		) {
			                			priority = topPri;
			                		} else {
				                		tc = qi;
			                		}
			                		topPri = priority;
	                			}
	                		} else {
	                			final long waitMs = getDelay(task.getCurrentAction(), task.getLocalVars());
	                			if(waitMs >= lowestWait) {
	                				TaskerLog.logInfo("E", "qc: REJ: wait: not lowest " + task.getNameOrId());
	                			} else {
	                				TaskerLog.logInfo("E", "qc: ACC: wait: " + waitMs + "ms " + task.getNameOrId());
	                				lowestWait = waitMs;
	                				tc = qi;
	                			}
	                		}
	                	}
	        		}
                }
               
                if(tc != -1)
                    break;
            }

            if(tc != -1)
            {
            	if(topPri <= 21) {
            		try {
	            		Task userTask = (Task)tasks.remove(tc);
	            		tasks.add(0, userTask);            			
	            		tc = 0;            			
                    } catch(Exception e) {
                        TaskerLog.logErrorThrowable("E", "choosingQueueTaskA", e);
                    }
	        	}

            	try {
            		return (Task)tasks.get(tc);
                } catch(Exception e) {
                    TaskerLog.logErrorThrowable("E", "choosingQueueTaskB", e);
                }
           }                        
        }
        return null;
    }

    private int playTone(String procName, TaskAction ta, Bundle localVars)
    {
    	int result = -3;

    	final int frequency = readIntParam(this, ta, 0, true, false, localVars);
    	final int durationMS = readIntParam(this, ta, 1, true, true, localVars);
    	final int amplitude = readIntParam(this, ta, 2, true, true, localVars);
    	
    	if(frequency != Integer.MAX_VALUE && durationMS != Integer.MAX_VALUE && amplitude != Integer.MAX_VALUE)
    	{
	    	final int streamIndex = getIntParam(ta, 3);
	    	
	    	TaskerLog.logInfo("E", procName + ": freq " + frequency + " dur: " + durationMS + " stream: " + streamIndex);
	    	
	    	TonePlayer player = new TonePlayer(frequency, durationMS, (short)amplitude);
	    	
	    	if(player.play(streamIndex))
	    	{
	    		TaskerLog.logInfo("E", procName + ": wait for track to finish");
	    		waitUntil(player, 100L);
	    		TaskerLog.logInfo("E", procName + ": done");
	    		result = -1;
	    	}
	    	
	    	player.release();
    	}
	    	    	
    	return result;
    }
    
    final void playTrack()
    {
    	if(pickTrack())
    	{
        	while(
        			!playMusicFile((File)pendingTasks.get(activeCount), 0, false, AudioManager.STREAM_MUSIC) &&
        			pickTrack()
        			)
	        ;
    	}                                                                                             
    }

    private int playMorse(String procName, TaskAction ta, Bundle localVars)
    {    	
    	int result = -3;

    	final int frequency = readIntParam(this, ta, 1, true, false, localVars);
    	final int signalLengthMS = readIntParam(this, ta, 2, true, true, localVars);
    	final int amplitude = readIntParam(this, ta, 3, true, true, localVars);

    	if(frequency != Integer.MAX_VALUE && signalLengthMS != Integer.MAX_VALUE && amplitude != Integer.MAX_VALUE)
    	{
	    	final int streamIndex = getIntParam(ta, 4);
	
	    	String message = evalArg(ta, 0, localVars);
	    	if(!TextUtils.isEmpty(message))
	    	{
    			final TonePlayer dotPlayer = new TonePlayer(frequency, MorseCode.getDuration(0, signalLengthMS), (short)amplitude);
    			final TonePlayer dashPlayer = new TonePlayer(frequency, MorseCode.getDuration(1, signalLengthMS), (short)amplitude);
	    		    		
        		boolean ok = true;
        		
    			Iterator morseIt = MorseCode.encode(message).iterator();
    			while(ok && morseIt.hasNext())
    			{
    				final Integer morseElement = (Integer)morseIt.next();

    				TonePlayer playNow = null;

    				long delayMS = 0;
    				switch(morseElement.intValue())
    				{
    				case 0:	playNow = dotPlayer; break;
    				case 1:	playNow = dashPlayer; break;
    				case 2:
    				case 3:
    				case 4: delayMS = MorseCode.getDuration(morseElement.intValue(), signalLengthMS); break;
    				default: TaskerLog.logError("E", procName + ": unknown morse sign: " + morseElement); break;
    				}
    				
    				if(playNow != null)
    				{
    					ok = playNow.play(streamIndex);
    					if(ok)
    						waitUntil(playNow, 7L);
    				} else {
    					if(delayMS != 0) waitFor(delayMS);
    				}
    				
    				if(timeToLeave)
    					break;
    			}
    			
    			dotPlayer.release();
    			dashPlayer.release();
    			
    			if(ok)
    				result = -1;
	    	}
    	}   
    	return result;
    }

    private static boolean pickTrack()
    {
    	boolean result = false;
    	
    	if(counter < pendingTasks.size())
    	{
    		// decide next track, random or not
    		if(running)
    		{
    			Random random = new Random();
    				    				
				int newCount = activeCount;

				if(pendingTasks.size() > 1) 
				{
					// pick a random track which isn't the current one
					while(newCount == activeCount)
					{	
						newCount = random.nextInt(pendingTasks.size());	    						
					}

					activeCount = newCount;
				} else
					activeCount = 0;
				
			}else {
				// straight
        		activeCount = (activeCount + 1) % pendingTasks.size();
			}	
			
			counter++;
    				    			
			TaskerLog.logInfo("E", "picktrack: track no " + counter + " index: " + activeCount + " name " + ((File)pendingTasks.get(activeCount)).getName() + " count now: " + counter);
			
			result = true;
    	}
    	
    	return result;
    }

    private int launchActivity(String procName, TaskAction ta, Bundle localVars)
    {
    	String data = evalArg(ta, 1, localVars);
    	final int actionCode = ta.getCode();
    	int result = -1;
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	ComponentName cn;
	    	    	
    	if(actionCode == 20) {
			AppArg a = ta.getPackageArg(0);
			
    		try {
    			cn = new ComponentName(a.getPackageName(), a.getClassName());
    		} catch(Exception e) {
    			reportPrefsError(7, "aa", e);
    			cn = null;
    		}
    						
    		try {
    			if(!TextUtils.isEmpty(data))
    				intent.setData(Uri.parse(data));
    		} catch(Exception e) {
    			reportPrefsError(8, "sa1: " + data, e);
    		}
    	} else
    		cn = MonitorService.getLastApp();
    	
    	if(cn != null) {
    		intent.setComponent(cn);

    		boolean ok;
    		if(actionCode == 22)
    			ok = startIntentWithFlags(intent, true);
    		else
    			ok = startIntentWithFlags(intent, ta.getNumberArg(2).isOn());
				
    		if(!ok) {
    			reportError(1257, new Object[] {procName, cn.getClassName()});
    			result = -3;
    		}
    	} else
    		result = -3;
		
    	return result;
    }
    
    private void abandonSpeechFocus()
    {
    	synchronized(focusLock) {
	        if(focusListener != null) {
	        	// we got focus, so release it
	        	TaskerLog.logInfo("E", "abandon speech audio focus");  
	
	        	try {
		        	((AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE, "E", "asaf")).abandonAudioFocus(focusListener);
	        	} catch(Exception e) {
	        		TaskerLog.logInfo("E", "exception: " + e.getMessage());
	        	}
	        	focusListener = null;
	        }
    	}
    }

    private int setLanguage(String procName, TaskAction ta, Bundle localVars)
    {
    	int result;
    	
    	UsbManager usbManager = USBHandler.getUsbManager(this);
    	
    	final int noteLengthMS = readIntParam(this, ta, 2, true, false, localVars);
    	
    	if(noteLengthMS == Integer.MAX_VALUE)
    	{
    		result = -3;
    	} else {

        	if(usbManager == null) 
            {
            	TaskerLog.logWarn("E", "no USB manager");
                result = -3;
            } else {

               	UsbDevice usbDevice = USBHandler.findDeviceWithClass(usbManager, 1, 3);
                if(usbDevice == null)
                {
                    TaskerLog.logWarn("E", procName + ": no midi device");
                    result = -3;
                } else {
                    final MidiOutput midiOutput = MIDIHandler.getOutput(usbManager, usbDevice);
                    if(midiOutput == null)
                    {
                        TaskerLog.logWarn("E", procName + ": no midi output device");            	
                        result = -3;
                    } else {

                    	int channel;
                    	channel = getIntParam(ta, 1);

                    	final String score = evalArg(ta, 3, localVars);
                    	
                        playScore(midiOutput, 0, NoteTable.values()[channel], score, noteLengthMS);
                        
                        waitFor((long)noteLengthMS);
                        
                        midiOutput.close();
                        result = -1;
                    }
                }
            }	    		
    	}
    	
    	return result;
    }

    private SSLSocketFactory trustAllHosts()
    {
 		final String logCategory = "E";
		final String sslProtocol = "TLS";

		SSLSocketFactory	trustAllFactory = null;

		TrustManager[] trustAllCerts = new TrustManager[] {
				new TrustAllManager(this)
		};

		// A factory with the trust manager, for the one connection that asks for it; the
		// process's default stays as it is
		try {
			SSLContext sc = SSLContext.getInstance(sslProtocol);
			sc.init(null, trustAllCerts, new SecureRandom());
			trustAllFactory = sc.getSocketFactory();
		} catch (Exception e) {
			TaskerLog.logErrorThrowable(logCategory, "trustAllHosts", e);
		}
		
		return trustAllFactory;
    }
    
    public final int getTaskState(int taskId) {
        Task thisTask;
        
        synchronized(tasks) {
        	Iterator ti = tasks.iterator();
	        while(ti.hasNext()) {
	        	thisTask = (Task)ti.next();
	            if(thisTask.getResultCode() == taskId) {
	                return thisTask.getFlags();
	            }
	        }
        }
        return 0;
    }

    public final File resolveFile(String path, String procName, boolean startup, boolean mustExist, boolean file, boolean dir)
	{
    	File tf = FileUtil.getStorageDir(); 
    	if(tf == null) {
    		logResource(startup, 1072, new Object[] {procName});
    		tf = null;
    	}
    	else if(path.length() == 0) {
    		logResource(startup, 92, new Object[] {procName});
    		tf = null;
    	} 
		else
		{
			if(path.startsWith(File.separator))
				tf = new File(path);
    		else
    			tf = new File(tf, path);
    		
    		if(tf.exists()) 
        	{	        		
    			if((tf.isFile() && !file)) {
    				logResource(startup, 584, new Object[] {procName, tf});
    				tf = null;
    			}
				else if(tf.isDirectory() && !dir)
    			{
    				logResource(startup, 1471, new Object[] {procName, tf});
					tf = null;
    			}
        	} else {
        		if(mustExist)
				{
					logResource(startup, 216, new Object[] {procName, tf});
					tf = null;
        		}
			}        	
		}        	
		return tf;
	}

    public final String queryAudioColumn(File file, String tid, int res)
	{
		String filePath = FileUtil.queryColumn(getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				MediaStore.Audio.Media.DATA, file.toString(), tid); 
		if(res != -1 && TextUtils.isEmpty(filePath)) {
			filePath = ResourceUtil.getString(this, res, new Object[0]);
		}
		return filePath;
	}

    public final String resolveStringArg(TaskAction ta, int index, Bundle localData)
    {
		return evaluateActionText(this, ta, index, localData);
    }

   	public final List getTaskIds(int group, boolean includeEnded)
   	{
   		List result = null;
   		synchronized(tasks)
   		{
			Iterator tit = tasks.iterator();
			while(tit.hasNext())
	        {
	            final Task scene = (Task)tit.next();
	        	if(!scene.isEnded() && (scene.getFlags() & 0x10) > 0) {
	        		if(result == null)
	        			result = new LinkedList();
		            result.add(scene.getResultCode());
	        	}
        	}        		
   		}
   		return result;
    }

   	public final void kickWorkThread()
   	{
        synchronized(timeToLeave)
        {
	        if(timeToLeave)
	            TaskerLog.logInfo("E", "kick workthread: ignoring, time to leave");	
	        else {
	            if(workThread == null)  
	    			TaskerLog.logInfo("E", "kick workthread: ignoring, null");
	            else {
	                synchronized(this) {
	    				Thread.State state = FileUtil.getThreadState(workThread);
	    				            		
	    				if(state != null && !state.equals(Thread.State.TIMED_WAITING))
	    					TaskerLog.logInfo("E", "kick workthread: ignoring, thread state not null or timed wait");
	    				else
		                	workThread.interrupt();
	                }
	            }
	        }
        }
    }
	
    public final void finishGroup(int target, boolean end, boolean kick)
    {
    	Task task;
        boolean taskFinished = false;
        
        synchronized(tasks) {
	        Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	task = (Task)tit.next();
	        	final int p = task.getResultIndex();
	            if(p == target) {
	                TaskerLog.logInfo("E", "task " + task.getResultCode() + ": in group " + target + ", finish");
	                task.setEnded(end);
	                taskFinished = true;
	            }
            }
        }
        
        if(kick && taskFinished)
            kickWorkThread();
    }

   	public final void onSpeechCompleted(String action, String message, boolean error)
   	{
   		File tempFile = null;
   		TaskerLog.logInfo("E", "onUtteranceCompleted: " + action + " id: " + (String) null + " err: " + error);
   		synchronized(focusLock) {
			
			if(tts != null) {
				TaskerLog.logInfo("E", "TTS shutdown");
				VariableStore.clearBuiltinVar(this, 75);

				// keep the speech file out of the way during shutdown
				if(speechFile != null) {
					tempFile = new File(speechFile.toString() + ".save");
					speechFile.renameTo(tempFile);
				}
				
				if(Settings.saveMemory(this))
					tts.shutdown();
				tts = null;
				
				if(tempFile != null) {
					tempFile.renameTo(speechFile);
				}
			}
			speechFile = null;
			
			abandonSpeechFocus();
		}

   		if(error) {
	   		Task curTask = (Task)groupTasks.get("Speech Group");
			if(curTask != null && curTask.getCurrentAction().isReportErrors()) {
				curTask.setEnded(true);
			}
   		}
   		       
		dropWaitTask("Speech Group");
    }

   	public final void removeListener(ExecutionListener l)
   	{
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
                if(listeners.get(i) == l) {
                    listeners.remove(i);
                    // only one instance
                    break;
                }
            }
		}
    }

   	public final boolean waitFor(long ms) {
        boolean result = true;
        try {
            boolean longWait = (ms >= 100);
            
            synchronized(this) {
            	if(ms > 0) {
		            if(longWait)
		    			TaskerLog.logInfo("E", "wait for " + ms + "ms");
		            wait(ms);
		            if(longWait)
		    			TaskerLog.logInfo("E", "wait finished");
            	}
            }
        } catch(InterruptedException e) {
			TaskerLog.logInfo("E", "wait int");
            if(timeToLeave)
                result = false;
        } catch (Exception e) {
			TaskerLog.logInfo("E", "wait e");
            if(timeToLeave)
                result = false;
        }                
        return result;      
    }

   	public final ActionStatus[] getTaskResults(int taskId, int externalKind) {
        ActionStatus[] result = null;
        
        synchronized(tasks) {
        	Task thisTask;

        	Iterator ti = tasks.iterator();
	        while(ti.hasNext()) {
	        	thisTask = (Task)ti.next();
	            if(thisTask.getResultCode() == taskId) {
	                result = thisTask.getActionStatuses(externalKind);
	                break;
	            }
	        }
        }        
        return result;
    }

   	public final int getTaskKind(int taskId) {
    	int result = -1;
        
        synchronized(tasks) {

        	Task task;
        			
	        Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	task = (Task)tit.next();
	            if(task.getResultCode() == taskId) {
	                result = task.getCurrentIndex();
	                break;
	            }
	        }
        }
        
        return result;
    }

    public final void cancelTask(int taskID, boolean wantResults)
    {
    	synchronized(tasks) {
    		Iterator ti = tasks.iterator();
    		while(ti.hasNext()) {
    			final Task task = (Task)ti.next();

    			if(task.getResultCode() == taskID) {
    				task.setDeferred(true) ;
    			}
    		}
    	}
    }

    public final void addListener(ExecutionListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }   

    public final int getTaskSlot(int taskID) {
    	int result = -1;
        
        synchronized(tasks) {
        	Task tt;
        	Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	tt = (Task)tit.next();
	            if(tt.getResultCode() == taskID) {
	                result = tt.getTaskId();
	                break;
	            }
	        }
        }
        return result;
    }

    public final void pauseTask(int taskID, boolean wantResults) {
        synchronized(tasks) {
        	Iterator ti = tasks.iterator();
            while(ti.hasNext()) {
            	final Task task2 = (Task)ti.next();

                if(task2.getResultCode() == taskID) {
                    task2.setRunning(false) ;
                }
            }
        }
    }

    public final int getTaskGroup(int taskId)
    {
    	int result = -1;
        
        synchronized(tasks) {
        	Task thisTask;

        	Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	thisTask = (Task)tit.next();
	            if(thisTask.getResultCode() == taskId) {
	                result = thisTask.getResultIndex();
	                break;
	            }
	        }
        }
        
        return result;
    }    
    
    @Override public void onCreate() {
        super.onCreate();

        TaskerLog.logInfo("E", "oncreate");        
        prefs = FileUtil.getPrefs(this);

        RunLog.record(this, prefs, RunLogEntry.Start);
            
        Breadcrumbs.add(this, "E.onCreate");
        if (BluetoothHelper.isAvailable()) {
        	BluetoothHelper.start();
        }        
        ServiceTracker.register("E");
        LanguageUtil.updateAndroidLanguage(getBaseContext());

        speechHandler = new SoundHandler(this);
        scriptHandler = new BackgroundHandler(this);
        handler = new WakeHandler(this);
        uriHandler = new UriHandler(this);
        playerHandler = new PlayerHandler();
    }
    
    @Override public void onDestroy() { 
        TaskerLog.logInfo("E", "ondestroy");

        RunLog.record(ExecuteService.this, 
        		FileUtil.getPrefs(this), 
        		RunLogEntry.Stop
        	);
    
        Shell.shutdown();
        
        if (BluetoothHelper.isAvailable()) {
        	BluetoothHelper.stop();
        }        
        
        joinWorkThread();
        
        synchronized(jsiInstances) {
        	Object[] keys = jsiInstances.keySet().toArray();
        	for(Object key : keys)
        		stopJsi(((Integer)key).intValue(), false);
        }
        
        listeners.clear();
    
        super.onDestroy();

        if(
        		Kid.checkNotTaskerBuild(this) &&
        		DataStore.loadActive(this).countProfiles() == 0 &&
        		LockManager.countAutoLocks() == 0 &&
        		VariableStore.countActive() == 0
        ) {
        	TaskerLog.logInfo("E", "onDestroy: disable monitor, not needed");
        	MonitorService.setDisabled(this, true);
        }
        
        synchronized(startPending) {
        	if(startPending) {
		        TaskerLog.logInfo("E", "not releasing wakelock, service start pending");
        	} else {
		        LockManager.release(this, "E");
        	}
        }
        
        TaskerLog.logInfo("E", "destroyed");
    }

	@Override public void onError(MediaRecorder player, int error, int extra) {
		reportMessage(750, new Object[0]);
				
		synchronized (recorderLock) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}
	
	@Override public void onLowMemory() { 
		super.onLowMemory();

		TaskerLog.logWarn("E", "low memory reported");
		
		synchronized(musicLock) {
			if(tempFile != null)
			{
				clearCache();	
				System.gc();
				TaskerLog.logWarn("E", "low mem, cleared music dir records");
			}
		}
	} 	
    	
    @Override public void onStart(Intent intent, int startId)
    {
    	handleStart(intent, startId);
    }    

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	handleStart(intent, startId);    	
    	return Service.START_REDELIVER_INTENT;
    }
}
