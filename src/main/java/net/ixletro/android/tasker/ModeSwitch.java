/*
 * Gets PowerManager through ServiceLocator, then uses it both to tell whether battery saver can be
 * reached and to switch it, turning a refused switch into a logged false.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;

/**
 * The battery saver mode of PowerManager: whether it can be reached, and switching it.
 */
public final class ModeSwitch {
    private static PowerManager getManager(Context ctx) {
        return (PowerManager) ServiceLocator.getService(ctx, Context.POWER_SERVICE, "ModeSwitch", "getManager");
    }

    public static boolean isSupported(Context ctx) {
        return getManager(ctx) != null;
    }

    public static boolean setOn(Context ctx, boolean on) {
        try {
            // The result is the platform's own answer, so false can also mean that the change was
            // not made without any exception being thrown.
            return getManager(ctx).setPowerSaveModeEnabled(on);
        } catch (SecurityException e) {
            TaskerLog.logWarn("ModeSwitch", "setOn: " + e.getMessage());
            return false;
        }
    }
}
