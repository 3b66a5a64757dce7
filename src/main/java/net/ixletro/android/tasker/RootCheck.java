package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

/**
 * Whether the device is rooted: an su binary lies in one of the directories Android searches for
 * commands.
 */
public final class RootCheck {
    private static final String[] suDirs = { "/sbin", "/system/sbin", "/system/bin", "/system/xbin", "/vendor/bin", "/su/bin" };

    public static boolean isRooted(Context ctx) {
        for (int i = 0; i < suDirs.length; i++) {
            if (new File(suDirs[i], "su").exists())
                return true;
        }
        return false;
    }
}
