/*
 * Reports whether notification action buttons are available, true from API 16, and passes a button
 * straight to a Notification.Builder.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Notification buttons and priority exist from API 16.
 */
public final class DeviceInfo {

	public static boolean supportsNotificationActions() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static void addAction(Notification.Builder builder, int iconRes, CharSequence label, PendingIntent intent) {
		builder.addAction(iconRes, label, intent);
	}
}
