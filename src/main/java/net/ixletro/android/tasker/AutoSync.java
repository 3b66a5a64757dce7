package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The master auto-sync switch of the sync framework, which the app may read and set once it
 * holds the sync settings permissions.
 */
public final class AutoSync {
    public static boolean isAvailable(Context ctx) {
        return ctx.checkCallingOrSelfPermission("android.permission.READ_SYNC_SETTINGS") == PackageManager.PERMISSION_GRANTED
                && ctx.checkCallingOrSelfPermission("android.permission.WRITE_SYNC_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public static void setEnabled(Context ctx, boolean on) {
        ContentResolver.setMasterSyncAutomatically(on);
    }
}
