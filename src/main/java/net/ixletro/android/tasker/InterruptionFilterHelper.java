package net.ixletro.android.tasker;

import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification interruption filter (Do Not Disturb), which NotificationManager reports from
 * Marshmallow (API 23). The callers have no context at hand, so the application's is used.
 */
public final class InterruptionFilterHelper {
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * One of the NotificationManager.INTERRUPTION_FILTER_* values, -1 when it can't be read.
     */
    public static int getCurrentFilter() {
        Application app = ActivityThread.currentApplication();
        if (!isSupported() || app == null)
            return -1;
        NotificationManager nm = (NotificationManager) ServiceLocator.getService(app, Context.NOTIFICATION_SERVICE, "InterruptionFilterHelper", "getCurrentFilter");
        return (nm == null) ? -1 : nm.getCurrentInterruptionFilter();
    }

    /**
     * Sets one of the NotificationManager.INTERRUPTION_FILTER_* values; false when it can't be set
     * (no support, or the app lacks notification policy access).
     */
    public static boolean setFilter(int filter) {
        Application app = ActivityThread.currentApplication();
        if (!isSupported() || app == null)
            return false;
        NotificationManager nm = (NotificationManager) ServiceLocator.getService(app, Context.NOTIFICATION_SERVICE, "InterruptionFilterHelper", "setFilter");
        if (nm == null)
            return false;
        try {
            nm.setInterruptionFilter(filter);
        } catch (SecurityException e) {
            TaskerLog.logErrorThrowable("InterruptionFilterHelper", "setFilter", e);
            return false;
        }
        return true;
    }

    public static String getFilterName(int filter) {
        switch (filter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                return "all";
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return "priority";
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return "none";
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                return "alarms";
            default:
                return "unknown";
        }
    }
}
