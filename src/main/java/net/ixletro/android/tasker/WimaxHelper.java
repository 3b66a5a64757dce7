package net.ixletro.android.tasker;

import android.content.Context;

/**
 * WiMAX, which only some older devices offer through a "wimax" system service; its manager is
 * reached by reflection. States: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 unknown.
 */
public final class WimaxHelper {
    private static Object getManager(Context ctx) {
        return ctx.getSystemService("wimax");
    }

    public static boolean isAvailable(Context ctx) {
        return getManager(ctx) != null;
    }

    /**
     * Returns -1 when there is no WiMAX service or it can't be asked.
     */
    public static int getWimaxState(Context ctx) {
        Object manager = getManager(ctx);
        if (manager != null) {
            try {
                return ((Integer) manager.getClass().getMethod("getWimaxState").invoke(manager)).intValue();
            } catch (Exception e) {
                TaskerLog.logWarn("WimaxHelper", "getWimaxState: " + e.toString());
            }
        }
        return -1;
    }

    public static boolean setEnabled(Context ctx, boolean enable) {
        Object manager = getManager(ctx);
        if (manager != null) {
            try {
                return ((Boolean) manager.getClass().getMethod("setWimaxEnabled", boolean.class).invoke(manager, enable)).booleanValue();
            } catch (Exception e) {
                TaskerLog.logWarn("WimaxHelper", "setEnabled: " + e.toString());
            }
        }
        return false;
    }
}
