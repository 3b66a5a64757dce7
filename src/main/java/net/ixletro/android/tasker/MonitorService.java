/*
 * Switches profiles on and off by watching broadcasts, phone callbacks and location fixes. Other
 * code goes through the static helpers, which wrap an Intent for dispatchIntent. onStartCommand
 * and the dynamic receiver both feed handleIntent, which records what the intent reports in
 * stateValues or in the static fields and then runs checkProfiles. checkProfiles brings each
 * profile's contexts up to date from that record and changes profiles through switchProfile, which
 * runs their entry or exit tasks. What startWatching listens for is derived from the profiles'
 * contexts, and it is rebuilt when a profile changes.
 */
package net.ixletro.android.tasker;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Watches the device and activates profiles as their contexts match. The phone and app state
 * that it has last seen is kept here for the builtin variables.
 */
public class MonitorService extends Service {
    private static final String TAG = "M";
    // sent by PathObserver when a watched device folder changes
    static final String ACTION_USB_RESCAN = "net.ixletro.android.tasker.USBSCANUM";
    private static final String ENABLED_KEY = "enabled";

    // the app last seen in the foreground, null until one is seen
    private static volatile ComponentName lastApp = null;
    // cell signal level, -1 until known
    private static volatile int cellSignal = -1;
    // a ServiceState state, -1 until known
    private static volatile int cellServiceState = -1;
    /**
     * Has the form "GSM:" + lac + "." + cid. It stays null until a GSM cell location arrives.
     */
    private static volatile String cellId = null;
    // when the monitor last switched wifi off
    private static volatile long lastWifiDisableTime = 0;

    /**
     * Set in onCreate and cleared in onDestroy. The static helpers treat null as meaning the
     * monitor is not running.
     */
    private static volatile MonitorService instance = null;
    // ids of the profiles that are active now
    private static final Set activeIds = new HashSet();
    /**
     * Guarded by its own monitor. Each entry is "signal id", and any one cell id appears at most
     * once.
     */
    private static final List seenCells = new ArrayList();
    // profile id -> when it last went active
    private final Map activeSince = new HashMap();
    // state code -> the four value arrays that ProfileContext.checkMatch reads
    private final Map stateValues = new HashMap();
    /**
     * These three are set by startWatching and reset to null by stopWatching.
     */
    private BroadcastReceiver receiver = null;
    private PhoneStateListener phoneListener = null;
    private LocationListener locationListener = null;

    /**
     * Hands the intent to the service, its action telling what happened. An eventType other than
     * -1 goes with it as the "eventType" extra.
     */
    public static void dispatchIntent(Context ctx, Intent intent, int eventType) {
        // The copy is the intent that is retargeted at this service, so the caller's intent keeps
        // its own component.
        Intent toService = new Intent(intent);
        toService.setClass(ctx, MonitorService.class);
        if (eventType != -1)
            toService.putExtra("eventType", eventType);
        try {
            // A failed start is logged and not rethrown, so callers carry on.
            ctx.startService(toService);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable("M", "dispatchIntent: " + intent.getAction(), e);
        }
    }

    public static boolean isScreenOn() {
        Application app = ActivityThread.currentApplication();
        PowerManager pm = (app == null) ? null : (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // When there is no application or no PowerManager, the screen counts as on.
        return (pm == null) || pm.isInteractive();
    }

    public static ComponentName getLastApp() {
        return lastApp;
    }

    public static int getCellSignal() {
        return cellSignal;
    }

    public static int getCellServiceState() {
        return cellServiceState;
    }

    public static String getCellId() {
        return cellId;
    }

    // milliseconds since the monitor last switched wifi off
    public static long getLastWifiDisableTime() {
        // While lastWifiDisableTime still holds its initial 0, the result is the whole current
        // time in milliseconds.
        return System.currentTimeMillis() - lastWifiDisableTime;
    }

    public static boolean isEnabled(Context ctx) {
        // The preference defaults to true, so the monitor counts as enabled until
        // setEnabled(false) is stored.
        return FileUtil.getPrefs(ctx).getBoolean(ENABLED_KEY, true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        // commit writes the value before returning. onStartCommand reads it on every start and
        // stops the service when it is false.
        FileUtil.getPrefs(ctx).edit().putBoolean(ENABLED_KEY, on).commit();
    }

    // starts the monitor when it is enabled, or stops it
    public static void setRunning(Context ctx, boolean on) {
        // Asking to start while disabled does nothing at all. The empty intent has no action, so
        // handleIntent only runs a profile check.
        if (on && isEnabled(ctx))
            dispatchIntent(ctx, new Intent(), -1);
        else if (!on)
            ctx.stopService(new Intent(ctx, MonitorService.class));
    }

    public static void setDisabled(Context ctx, boolean disabled) {
        // setDisabled(false) starts the monitor only if the enabled preference is also true.
        setRunning(ctx, !disabled);
    }

    // the command is logged and every profile checked again
    public static void handleCommand(Context ctx, String command) {
        // handleIntent only logs the command extra, then checks the profiles as it does for any
        // intent.
        dispatchIntent(ctx, new Intent().putExtra("command", command), -1);
    }

    public static void notifyPrefChanged(Context ctx, String name) {
        // When the monitor is not running, nothing is sent and the change is not logged.
        if (instance != null)
            dispatchIntent(ctx, new Intent().putExtra("pref", name), -1);
    }

    public static void refreshState(String caller) {
        // instance is read once into a local, so onDestroy clearing it between the check and the
        // dispatch cannot cause a null dereference.
        MonitorService service = instance;
        TaskerLog.logInfo(TAG, "refreshState: " + caller);
        // CONNECTIVITY_ACTION makes readStates call readConnectivity, so network states are read
        // fresh before the profile check.
        if (service != null)
            dispatchIntent(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION), -1);
    }

    public static void ensureBluetoothMonitoring() {
        MonitorService service = instance;
        // The intent carries no EXTRA_STATE, so readStates falls back to the adapter's current
        // state.
        if (service != null)
            dispatchIntent(service, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED), -1);
    }

    // a scene or task priority kept in the range that tasks take
    public static int adjustPriority(int priority) {
        // Clamps to 0..50. For example, 70 gives 50, -5 gives 0, and 30 stays 30.
        return Math.max(0, Math.min(priority, 50));
    }

    // the name of the drawable that the app's icon is
    public static String getDefaultIcon(Context ctx) {
        int icon = ctx.getApplicationInfo().icon;
        // An icon id of 0 means the app has no icon resource, and "" is returned.
        return (icon == 0) ? "" : ctx.getResources().getResourceEntryName(icon);
    }

    /**
     * The cells seen since the monitor started, oldest first, each as its signal level then its
     * id, such as "3 GSM:1234.5678".
     */
    public static List getProfileNames() {
        // The copy is taken under the lock, so callers can iterate it while onCellLocationChanged
        // keeps changing the list.
        synchronized (seenCells) {
            return new ArrayList(seenCells);
        }
    }

    // the names of the active profiles
    private List activeProfileNames(DataStore data) {
        List names = new ArrayList();
        synchronized (activeIds) {
            // Iterates under the activeIds lock because switchProfile changes the set. Ids for
            // which getNameById gives null are left out.
            for (Iterator it = activeIds.iterator(); it.hasNext(); ) {
                String name = data.getNameById(((Integer) it.next()).intValue());
                if (name != null)
                    names.add(name);
            }
        }
        return names;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so the static helpers can dispatch while watching is being set
        // up.
        instance = this;
        // States are read before watching starts, so the first checkProfiles already has screen,
        // orientation, keyboard, bluetooth, network and USB values.
        readDeviceStates();
        startWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The enabled flag is checked on every start, so a start that arrives after
        // setEnabled(false) stops the service instead of handling the intent.
        if (!isEnabled(this)) {
            TaskerLog.logInfo(TAG, "disabled, stop");
            stopSelf();
        } else
            handleIntent(intent);
        // START_STICKY lets the system restart the service with a null intent, which handleIntent
        // treats as a plain profile check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // activeIds is cleared without running any exit task. The next instance therefore starts
        // with every profile inactive and runs entry tasks again when their contexts match.
        stopWatching();
        synchronized (activeIds) {
            activeIds.clear();
        }
        instance = null;
        super.onDestroy();
    }

    // ------------------------------------------------------------------ watching

    private Set neededActions(DataStore data) {
        // These actions are always registered, whatever the profiles hold. Among them,
        // ACTION_BATTERY_CHANGED feeds states 140 and 10, and CONNECTIVITY_ACTION feeds states 160
        // and 161.
        Set actions = new HashSet();
        actions.add(Intent.ACTION_TIME_TICK);
        actions.add(Intent.ACTION_TIME_CHANGED);
        actions.add(Intent.ACTION_DATE_CHANGED);
        actions.add(Intent.ACTION_TIMEZONE_CHANGED);
        actions.add(Intent.ACTION_SCREEN_ON);
        actions.add(Intent.ACTION_SCREEN_OFF);
        actions.add(Intent.ACTION_CONFIGURATION_CHANGED);
        actions.add(Intent.ACTION_BATTERY_CHANGED);
        actions.add(ConnectivityManager.CONNECTIVITY_ACTION);
        for (Iterator it = profiles(data).iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            for (int i = 0; i < p.getItemTotal(); i++) {
                ContextBase item = p.getItem(i);
                // For a state context, the spec's description and detail strings are registered as
                // action names. A spec that lacks either one adds nothing.
                if (ContextBase.isStateType(item.getType())) {
                    StateSpec spec = StateRegistry.getStateSpec(((ProfileContext) item).getCode());
                    if (spec != null && spec.getDescription() != null && spec.getDetail() != null) {
                        actions.add(spec.getDescription());
                        actions.add(spec.getDetail());
                    }
                } else if (item.getType() == 7) {
                    String[] eventActions = eventActions((TaskerEvent) item);
                    for (int a = 0; a < eventActions.length; a++)
                        if (eventActions[a] != null)
                            actions.add(eventActions[a]);
                }
            }
        }
        // these come through the static receivers that the manifest declares
        actions.remove(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // This needs getSpec(2000) to be non-null, or the whole of startWatching fails.
        actions.remove(EventSpecs.getSpec(2000).getSummary());
        return actions;
    }

    private void startWatching() {
        DataStore data = DataStore.getInstance(this);
        // The filter is built from the profiles as they are now, which is why profile changes
        // restart watching.
        IntentFilter filter = new IntentFilter();
        for (Iterator it = neededActions(data).iterator(); it.hasNext(); )
            filter.addAction((String) it.next());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // Registered as exported, so broadcasts sent by the system and by other apps reach
        // handleIntent.
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        // USB monitors run only while some profile uses state 150, the USB class list that
        // readDeviceStates fills.
        USBHandler.updateMonitors(this, usesState(data, 150));

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength strength) {
                    // getLevel gives 0 to 4, and state 145 stores it doubled. For example, level 3
                    // is stored as "6".
                    cellSignal = strength.getLevel();
                    putState(145, String.valueOf(cellSignal * 2));
                    checkProfiles(null, null);
                }

                @Override
                public void onServiceStateChanged(ServiceState state) {
                    // Only recorded for getCellServiceState; no profile check follows.
                    cellServiceState = state.getState();
                }

                @Override
                public void onCellLocationChanged(CellLocation location) {
                    // Only GSM locations change cellId. Any other kind of location is ignored.
                    if (location instanceof GsmCellLocation) {
                        GsmCellLocation gsm = (GsmCellLocation) location;
                        cellId = "GSM:" + gsm.getLac() + "." + gsm.getCid();
                        synchronized (seenCells) {
                            // The loop walks backwards so that removing by index skips nothing.
                            // For example, when "2 GSM:1.2" is in the list and the cell is seen
                            // again at signal 4, that entry goes and "4 GSM:1.2" is appended at
                            // the end.
                            for (int i = seenCells.size() - 1; i >= 0; i--)
                                if (((String) seenCells.get(i)).endsWith(" " + cellId))
                                    seenCells.remove(i);
                            seenCells.add(cellSignal + " " + cellId);
                        }
                        putState(7, cellId);
                        checkProfiles(null, null);
                    }
                }
            };
            try {
                // Without permission, listen throws. There are then no phone callbacks, and the
                // cell fields keep -1 or null.
                tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE |
                        PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (SecurityException e) {
                TaskerLog.logWarn(TAG, "no phone listener: " + e.getMessage());
            }
        }

        // Location updates are requested only when some profile has a type 3 item, which onFix
        // casts to LocationTask.
        if (profilesHaveType(data, 3)) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location fix) {
                    onFix(fix);
                }
            };
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (int i = 0; i < providers.length; i++) {
                try {
                    // Each provider is tried on its own, so if one is unusable or refused, the
                    // other still registers. Updates come at most every 60000 ms, with no minimum
                    // distance, on the main looper.
                    if (lm != null && LocationTask.isProviderUsable(lm, providers[i]))
                        lm.requestLocationUpdates(providers[i], 60000L, 0f, locationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    TaskerLog.logWarn(TAG, "no location from " + providers[i] + ": " + e.getMessage());
                }
            }
        }
    }

    private void stopWatching() {
        // Each listener is removed only if it was set, so stopWatching is fine to call after a
        // startWatching that registered only part of them.
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = null;
        // USB monitors are switched off whether or not any profile used them.
        USBHandler.updateMonitors(this, false);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && phoneListener != null)
            tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && locationListener != null)
            lm.removeUpdates(locationListener);
        locationListener = null;
    }

    // ------------------------------------------------------------------ what happened

    private void handleIntent(Intent intent) {
        // A null intent comes from a sticky restart; the profiles are checked against the states
        // recorded so far.
        if (intent == null) {
            checkProfiles(null, null);
            return;
        }
        String action = intent.getAction();
        // -1 stands for "no event type", the same value that dispatchIntent leaves out.
        int eventType = intent.getIntExtra("eventType", -1);
        TaskerLog.logInfo(TAG, "handleIntent: " + action + " eventType " + eventType);

        if (intent.hasExtra("command"))
            TaskerLog.logInfo(TAG, "command: " + intent.getStringExtra("command"));
        if (intent.hasExtra("pref"))
            TaskerLog.logInfo(TAG, "pref changed: " + intent.getStringExtra("pref"));
        if (eventType == 9986)
            TaskerLog.logInfo(TAG, "profile update: " + intent.getStringExtra("pfname"));
        // a start or a changed profile: watch what the profiles now need
        if (eventType == 9986 || eventType == 9995) {
            // Stopping comes first. Otherwise the old receiver and listeners would stay registered
            // alongside the new ones and deliver every callback twice.
            stopWatching();
            startWatching();
        }

        if (action != null) {
            // Event 463's summary is the action that reports the foreground app. A missing "cls"
            // extra becomes the class name "null" through String.valueOf.
            if (action.equals(EventSpecs.getSpec(463).getSummary()) && intent.hasExtra("pkg"))
                lastApp = new ComponentName(intent.getStringExtra("pkg"), String.valueOf(intent.getStringExtra("cls")));
            else if (action.equals("net.ixletro.android.tasker.VSETUM") || action.equals("net.ixletro.android.tasker.VCLEARUM"))
                invalidateVar(intent.getStringExtra("vname"));
            else
                readStates(intent);
        }

        // the event that the intent tells of, phone states telling theirs by their extra
        TaskerEvent fired = null;
        // RINGING maps to event code 6, OFFHOOK to 2, and any other state, including a missing
        // one, to 4.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            int code = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? 6 :
                    TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? 2 : 4;
            fired = firedEvent(code, intent);
        } else if ("net.ixletro.android.tasker.VSETUM".equals(action))
            fired = firedEvent(3050, intent);
        else if ("net.ixletro.android.tasker.VCLEARUM".equals(action))
            fired = firedEvent(3060, intent);
        // The intent is passed even when fired is null, so event contexts can still match it by
        // their own actions.
        checkProfiles(fired, intent);
    }

    private static String[] eventActions(TaskerEvent event) {
        try {
            // A failure in EventSpecs becomes an empty array, so one bad event breaks neither
            // watching nor checking.
            return EventSpecs.getIntentActions(event);
        } catch (RuntimeException e) {
            return new String[0];
        }
    }

    // an event of the code, its text and app args taken from the intent
    private static TaskerEvent firedEvent(int code, Intent intent) {
        // Only text (kind 1) and app (kind 2) args are filled. Any other arg keeps what the
        // TaskerEvent constructor gave it.
        TaskerEvent event = new TaskerEvent(code);
        for (int i = 0; i < event.getArgCount(); i++) {
            int kind = EventSpecs.getArgKind(code, i);
            if (kind == 1) {
                // The incoming number is tried first for every text arg, so a phone event's text
                // is the caller's number.
                String text = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // a variable set event's value is the value that the variable now has
                if (code == 3050 && i == 1)
                    text = VariableStore.getValueOrDefault(ActivityThread.currentApplication(), intent.getStringExtra("vname"), null, false, null);
                // For example, with VSETUM and vname "%x", arg 0 has no number and falls back to
                // "%x". Arg 1 takes the value %x now holds, and only when that is null does it
                // fall back to the "title" extra.
                if (text == null)
                    text = intent.getStringExtra((code == 3050 || code == 3060) && i == 0 ? "vname" : "title");
                // A missing text is stored as "", so matches never see null.
                event.setArgString(i, (text == null) ? "" : text);
            } else if (kind == 2 && intent.hasExtra("pkg"))
                event.setArgApp(i, intent.getStringExtra("pkg"), intent.getStringExtra("cls"), "");
        }
        return event;
    }

    private void putState(int code, String value) {
        // A single-value state keeps its value in the first of the four arrays, and the other
        // three are null.
        stateValues.put(code, new String[][]{{value}, null, null, null});
    }

    private void putState(int code, String[] lacs, String[] cids, String[] mncs, String[] mccs) {
        stateValues.put(code, new String[][]{lacs, cids, mncs, mccs});
    }

    // the states that can be read at any time
    private void readDeviceStates() {
        // States 123 and 50 hold "true" or "false", and state 122 holds the
        // Configuration.orientation number.
        putState(123, String.valueOf(isScreenOn()));
        Configuration config = getResources().getConfiguration();
        putState(122, String.valueOf(config.orientation));
        putState(50, String.valueOf(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, state 2 is never set, and checkProfiles skips the contexts that use
        // it.
        if (bt != null)
            putState(2, String.valueOf(bt.getState() == BluetoothAdapter.STATE_ON));
        readConnectivity();
        Set classes = new TreeSet();
        // If reading the USB classes fails, the failure is logged and state 150 holds an empty
        // array.
        try {
            USBHandler.collectDeviceClasses(this, classes);
        } catch (RuntimeException e) {
            TaskerLog.logWarn(TAG, "no usb classes: " + e.getMessage());
        }
        List ids = new ArrayList();
        for (Iterator it = classes.iterator(); it.hasNext(); )
            ids.add(String.valueOf(it.next()));
        // TreeSet sorts the classes, so the array holds them in ascending order as strings.
        putState(150, (String[]) ids.toArray(new String[0]), null, null, null);
    }

    private void readConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = (cm == null) ? null : cm.getActiveNetworkInfo();
        // Counts as connected only when there is an active network and it reports itself
        // connected.
        boolean connected = net != null && net.isConnected();
        putState(161, String.valueOf(connected && net.getType() == ConnectivityManager.TYPE_ETHERNET));
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // State 160 holds SSID, BSSID and the IP address's int value as a decimal string. It is
        // removed when not on wifi, so wifi contexts are then skipped by checkProfiles.
        if (connected && net.getType() == ConnectivityManager.TYPE_WIFI && wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            putState(160, new String[]{info.getSSID(), info.getBSSID(), String.valueOf(info.getIpAddress())}, null, null, null);
        } else
            stateValues.remove(160);
    }

    // the states that the intent reports
    private void readStates(Intent intent) {
        // Callers only pass intents with a non-null action.
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
            putState(123, String.valueOf(action.equals(Intent.ACTION_SCREEN_ON)));
        else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            Configuration config = getResources().getConfiguration();
            putState(122, String.valueOf(config.orientation));
            putState(50, String.valueOf(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO));
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int scale = intent.getIntExtra("scale", 100);
            // A missing or non-positive scale counts as 100. For example, level 45 with scale 50
            // gives "90".
            putState(140, String.valueOf(intent.getIntExtra("level", 0) * 100 / ((scale > 0) ? scale : 100)));
            // Unplugged gives false in all three arrays.
            int plugged = intent.getIntExtra("plugged", 0);
            // AC, USB and wireless each in the array where checkMatch reads it
            putState(10, new String[]{String.valueOf(plugged == BatteryManager.BATTERY_PLUGGED_AC)}, new String[]{String.valueOf(plugged == BatteryManager.BATTERY_PLUGGED_USB)},
                    new String[]{String.valueOf(plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)}, null);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            readConnectivity();
        else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            // EXTRA_STATE wins when present. Otherwise the adapter's current state is used, and
            // with no adapter the -1 gives false.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, (bt == null) ? -1 : bt.getState());
            putState(2, String.valueOf(state == BluetoothAdapter.STATE_ON));
        } else if (action.equals("android.intent.action.AIRPLANE_MODE"))
            putState(100, String.valueOf(intent.getBooleanExtra("state", false)));
        else if (action.equals("android.intent.action.HDMI_PLUGGED"))
            putState(12, String.valueOf(intent.getBooleanExtra("state", false)));
        else if (action.equals("android.nfc.action.ADAPTER_STATE_CHANGED"))
            putState(195, String.valueOf(intent.getIntExtra("android.nfc.extra.ADAPTER_STATE", NfcAdapter.STATE_OFF) == NfcAdapter.STATE_ON));
        else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // The first array is true for a headset with a microphone, the second for one without.
            // When unplugged, both are false.
            boolean in = intent.getIntExtra("state", 0) == 1;
            boolean mic = intent.getIntExtra("microphone", 0) == 1;
            putState(30, new String[]{String.valueOf(in && mic)}, new String[]{String.valueOf(in && !mic)}, null, null);
        } else if (action.equals(Intent.ACTION_DOCK_EVENT)) {
            // The first array is true for desk docks, including every dock state at or above the
            // low-end desk value. The second is true for car docks.
            int dock = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
            putState(80, new String[]{String.valueOf(dock == Intent.EXTRA_DOCK_STATE_DESK || dock >= Intent.EXTRA_DOCK_STATE_LE_DESK)},
                    new String[]{String.valueOf(dock == Intent.EXTRA_DOCK_STATE_CAR)}, null, null);
        } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // While the phone is idle or the state is missing, the number is "". A missing number
            // is otherwise stored as "null".
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            boolean idle = state == null || TelephonyManager.EXTRA_STATE_IDLE.equals(state);
            putState(40, new String[]{idle ? "" : String.valueOf(number)}, new String[]{""}, null, null);
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED) ||
                action.equals(ACTION_USB_RESCAN) || action.equals("android.intent.action.UMS_CONNECTED") ||
                action.equals("android.intent.action.UMS_DISCONNECTED"))
            readDeviceStates();
        else if (action.equals("android.intent.action.USER_FOREGROUND") || action.equals("android.intent.action.USER_BACKGROUND"))
            putState(154, String.valueOf(action.endsWith("FOREGROUND") ? intent.getIntExtra("android.intent.extra.user_handle", -1) : -1));
        else {
            // states told by one action for on and another for off; the power source comes with the battery's broadcast
            for (int i = 0; i < StateRegistry.getStateCount(); i++)
                for (int j = 0; j < StateRegistry.getStateOptionCount(i); j++) {
                    // The description action sets the state to true and the detail action sets it
                    // to false. A spec whose two actions are equal is skipped, since one action
                    // could not tell on from off.
                    StateSpec spec = StateRegistry.getStateSpec(StateRegistry.getListedValue(i, j));
                    if (spec != null && spec.id != 10 && spec.getDescription() != null && !spec.getDescription().equals(spec.getDetail()) &&
                            (action.equals(spec.getDescription()) || action.equals(spec.getDetail())))
                        putState(spec.id, String.valueOf(action.equals(spec.getDescription())));
                }
        }
    }

    private void invalidateVar(String varName) {
        // A null name is ignored.
        if (varName == null)
            return;
        for (Iterator it = profiles(DataStore.getInstance(this)).iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            // Only state-type items are asked to drop their cached value of the variable.
            for (int i = 0; i < p.getItemTotal(); i++)
                if (ContextBase.isStateType(p.getItemType(i)))
                    ((ProfileContext) p.getItem(i)).invalidateVar(varName);
        }
    }

    private void onFix(Location fix) {
        for (Iterator it = profiles(DataStore.getInstance(this)).iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            for (int i = 0; i < p.getItemTotal(); i++)
                if (p.getItemType(i) == 3)
                    ((LocationTask) p.getItem(i)).updateInRange(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(),
                            String.valueOf(fix.getProvider()), true);
        }
        // One profile check follows, after every location context has been updated.
        checkProfiles(null, null);
    }

    // ------------------------------------------------------------------ profiles

    private static List profiles(DataStore data) {
        List result = new ArrayList();
        // Ids whose profile getProfile cannot find are skipped.
        for (int i = 0; i < data.countProjects(); i++)
            for (Iterator it = data.getProject(i).getProfileIdSet().iterator(); it.hasNext(); ) {
                TaskerProfile p = data.getProfile(((Integer) it.next()).intValue());
                if (p != null)
                    result.add(p);
            }
        return result;
    }

    private static boolean contains(String[] actions, String action) {
        // A null action never matches.
        for (int i = 0; i < actions.length; i++)
            if (action != null && action.equals(actions[i]))
                return true;
        return false;
    }

    private static boolean usesState(DataStore data, int code) {
        // Stops at the first state context with the code.
        for (Iterator it = profiles(data).iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            for (int i = 0; i < p.getItemTotal(); i++)
                if (ContextBase.isStateType(p.getItemType(i)) && ((ProfileContext) p.getItem(i)).getCode() == code)
                    return true;
        }
        return false;
    }

    private static boolean profilesHaveType(DataStore data, int type) {
        for (Iterator it = profiles(data).iterator(); it.hasNext(); )
            if (((TaskerProfile) it.next()).hasItemType(type))
                return true;
        return false;
    }

    private String foregroundLabel() {
        // The volatile field is read once, so the null check and its later use see the same value.
        ComponentName app = lastApp;
        if (app == null)
            return null;
        PackageManager pm = getPackageManager();
        try {
            // Falls back to the package name when the package is no longer installed.
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(app.getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return app.getPackageName();
        }
    }

    /**
     * Brings every context up to date and switches each profile whose contexts now all match
     * (or no longer do). An event that fired activates its profiles only for the moment: their
     * entry task runs and they drop back.
     */
    private synchronized void checkProfiles(TaskerEvent fired, Intent intent) {
        // The method is synchronized, so two triggers cannot interleave a pass.
        DataStore data = DataStore.getInstance(this);
        String appLabel = foregroundLabel();
        List profiles = profiles(data);
        List activeNames = activeProfileNames(data);
        // State 142 lists the profiles that were active before this pass, so contexts that read it
        // see the previous pass's result.
        putState(142, (String[]) activeNames.toArray(new String[0]), null, null, null);

        for (Iterator it = profiles.iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            boolean eventFired = false;
            for (int i = 0; i < p.getItemTotal(); i++) {
                ContextBase item = p.getItem(i);
                switch (item.getType()) {
                    case 0:
                        // An app context matches when any listed name equals the foreground label;
                        // a null label never matches.
                        ItemList apps = (ItemList) item;
                        boolean front = false;
                        for (int a = 0; a < apps.getItemCount(); a++)
                            if (apps.getItemName(a).equals(appLabel))
                                front = true;
                        item.setFlagE(front);
                        break;
                    case 1:
                        ((TimeCondition) item).checkMatch(this);
                        break;
                    case 2:
                        ((DayRepeat) item).updateEnabled();
                        break;
                    case 4:
                    case 5:
                    case 6:
                        ProfileContext state = (ProfileContext) item;
                        // A state with no recorded values is not checked and keeps its previous
                        // result. Code 165 is the exception: it is checked with nulls.
                        String[][] values = (String[][]) stateValues.get(state.getCode());
                        if (values != null)
                            state.checkMatch(this, values[0], values[1], values[2], values[3]);
                        else if (state.getCode() == 165)
                            state.checkMatch(this, null, null, null, null);
                        break;
                    case 7:
                        TaskerEvent wanted = (TaskerEvent) item;
                        boolean match = false;
                        // Checks started by listeners pass no intent, so event contexts are false
                        // in those passes.
                        if (intent != null) {
                            // The fired event is shared by every event context. Failing that, one
                            // is built from the intent only when its action is among the context's
                            // own actions.
                            TaskerEvent event = fired;
                            if (event == null && contains(eventActions(wanted), intent.getAction()))
                                event = firedEvent(wanted.getCode(), intent);
                            if (event != null)
                                match = wanted.matches(event, this, getContentResolver());
                        }
                        item.setFlagE(match);
                        eventFired |= match;
                        break;
                }
            }

            // A profile with no items is never active.
            boolean all = p.getItemTotal() > 0 && p.allItemsSpecial();
            if (p.hasItemType(7)) {
                // Event profiles are never added to activeIds. Their entry task runs and
                // activeSince is updated, but no exit task ever runs for them.
                if (all && eventFired) {
                    runProfileTask(data, p, 0);
                    activeSince.put(p.getId(), System.currentTimeMillis());
                }
                // the event is over at once
                for (int i = 0; i < p.getItemTotal(); i++)
                    if (p.getItemType(i) == 7)
                        p.getItem(i).clearFlagE();
            } else
                switchProfile(data, p, all);
        }
    }

    private void switchProfile(DataStore data, TaskerProfile p, boolean on) {
        Integer id = p.getId();
        synchronized (activeIds) {
            // When the state is unchanged, nothing happens, so tasks run only on transitions.
            if (on == activeIds.contains(id))
                return;
            Long since = (Long) activeSince.get(id);
            // Cooldown is measured from the last activation. A blocked activation leaves the
            // profile inactive, to be tried again on the next pass.
            if (on && since != null && p.isCoolingDown(since.longValue()))
                return;
            if (on) {
                activeIds.add(id);
                activeSince.put(id, System.currentTimeMillis());
            } else
                activeIds.remove(id);
        }
        // The log and the task run outside the lock, so starting a task never holds activeIds.
        TaskerLog.logInfo(TAG, "profile " + id + (on ? " active" : " inactive"));
        runProfileTask(data, p, on ? 0 : 1);
    }

    // runs the profile's entry (0) or exit (1) task at the profile's priority
    private void runProfileTask(DataStore data, TaskerProfile p, int index) {
        Task task = data.getTaskOfProfile(p, index);
        // A profile with no task in that slot does nothing.
        if (task == null)
            return;
        Task toRun = task.copy();
        // The priority goes through adjustPriority, so a profile priority of 70 runs at 50.
        toRun.setPriority(adjustPriority(p.getPriority()));
        ExecuteService.runTask(this, toRun, 0, -1, -1, null, null, null, null);
    }
}
