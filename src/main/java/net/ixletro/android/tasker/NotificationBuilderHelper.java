/*
 * Gathers the Notification.Builder calls that appeared at platform level 16; callers check
 * supportsPriority before they call setPriority.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.os.Build;

/**
 * Notification.Builder calls that depend on the platform level.
 */
public final class NotificationBuilderHelper {

    public static boolean supportsPriority() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static void setPriority(Notification.Builder builder, int priority) {
        builder.setPriority(priority);
    }

    public static Notification build(Notification.Builder builder) {
        return builder.build();
    }
}
