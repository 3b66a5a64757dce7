package net.ixletro.android.tasker;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Watches the device and activates profiles as their contexts match. The phone and app state
 * that it has last seen is kept here for the builtin variables.
 */
public class MonitorService extends Service {
    // the app last seen in the foreground, null until one is seen
    private static volatile ComponentName lastApp = null;
    // cell signal level, -1 until known
    private static volatile int cellSignal = -1;
    // a ServiceState state, -1 until known
    private static volatile int cellServiceState = -1;
    private static volatile String cellId = null;

    /**
     * Hands the intent to the service, its action telling what happened. An eventType other than
     * -1 goes with it as the "eventType" extra.
     */
    public static void dispatchIntent(Context ctx, Intent intent, int eventType) {
        Intent toService = new Intent(intent);
        toService.setClass(ctx, MonitorService.class);
        if (eventType != -1)
            toService.putExtra("eventType", eventType);
        try {
            ctx.startService(toService);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable("M", "dispatchIntent: " + intent.getAction(), e);
        }
    }

    public static boolean isScreenOn() {
        Application app = ActivityThread.currentApplication();
        PowerManager pm = (app == null) ? null : (PowerManager) app.getSystemService(Context.POWER_SERVICE);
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
