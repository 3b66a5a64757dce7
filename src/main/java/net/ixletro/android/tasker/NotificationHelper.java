package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;

/**
 * Notifications whose small icon is a drawable of another package. They are posted under that
 * package's name as tag, so a cancel needs the package as well as the id.
 */
public final class NotificationHelper {

    // the id of drawable name in the package, its app icon when the name is empty, -1 if neither exists
    public static int getAppIconId(PackageManager pm, String packageName, String name) {
        try {
            if (name == null || name.length() == 0)
                return pm.getApplicationInfo(packageName, 0).icon;
            Resources res = pm.getResourcesForApplication(packageName);
            int id = res.getIdentifier(name, "drawable", packageName);
            return id == 0 ? -1 : id;
        } catch (PackageManager.NameNotFoundException e) {
            TaskerLog.logWarn("NotificationHelper", packageName + ": not found");
            return -1;
        }
    }

    // n carries the other package's icon id as its small icon
    public static void showWithAppIcon(Context context, String packageName, int id, Notification n,
                                       String title, String message, PendingIntent intent) {
        Notification.Builder builder = Notification.Builder.recoverBuilder(context, n);
        builder.setSmallIcon(Icon.createWithResource(packageName, n.icon));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(intent);
        getManager(context).notify(packageName, id, builder.build());
    }

    public static void cancel(Context context, String packageName, int id) {
        getManager(context).cancel(packageName, id);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
