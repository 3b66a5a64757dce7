package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * USB tethering through ConnectivityManager: the interfaces that can be or are tethered, and
 * the regex that tells which of them are USB ones.
 */
public final class TetherHelper {
    private static ConnectivityManager getManager(Context ctx) {
        return (ConnectivityManager) ServiceLocator.getService(ctx, Context.CONNECTIVITY_SERVICE, "TetherHelper", "getManager");
    }

    public static boolean isSupported(Context ctx) {
        return getManager(ctx) != null;
    }

    /**
     * The platform's USB regexes as one alternation, null when there are none.
     */
    public static String getTetherRegex(Context ctx) {
        String[] regexs = getManager(ctx).getTetherableUsbRegexs();
        if (regexs == null || regexs.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < regexs.length; i++) {
            if (i > 0)
                sb.append('|');
            sb.append('(').append(regexs[i]).append(')');
        }
        return sb.toString();
    }

    public static String[] getTetheredIfaces(Context ctx) {
        return getManager(ctx).getTetheredIfaces();
    }

    public static String[] getTetherableIfaces(Context ctx) {
        String[] ifaces = getManager(ctx).getTetherableIfaces();
        return (ifaces == null) ? new String[0] : ifaces;
    }

    /**
     * Tethers every tetherable interface that matches the regex; true when one succeeded.
     */
    public static boolean tether(Context ctx, String regex) {
        ConnectivityManager cm = getManager(ctx);
        boolean done = false;
        for (String iface : getTetherableIfaces(ctx))
            if (iface.matches(regex) && cm.tether(iface) == ConnectivityManager.TETHER_ERROR_NO_ERROR)
                done = true;
        return done;
    }

    /**
     * Untethers every tethered interface that matches the regex; true when one succeeded.
     */
    public static boolean untether(Context ctx, String regex) {
        ConnectivityManager cm = getManager(ctx);
        String[] ifaces = cm.getTetheredIfaces();
        boolean done = false;
        if (ifaces != null)
            for (String iface : ifaces)
                if (iface.matches(regex) && cm.untether(iface) == ConnectivityManager.TETHER_ERROR_NO_ERROR)
                    done = true;
        return done;
    }
}
