package net.ixletro.android.tasker;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * The Wi-Fi access point through WifiManager's hidden getWifiApState and setWifiApEnabled.
 * States are 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed; platforms that number
 * them from 10 are brought to that range. Without the hidden methods the state is 4 and nothing
 * can be set.
 */
public final class WifiUtil {

    private static Method getMethod(String name, Class[] types) {
        try {
            return WifiManager.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static boolean hasApi() {
        return getMethod("getWifiApState", new Class[0]) != null
            && getMethod("setWifiApEnabled", new Class[] { WifiConfiguration.class, boolean.class }) != null;
    }

    public static int getApState(WifiManager wm) {
        Method m = getMethod("getWifiApState", new Class[0]);
        if (m == null)
            return 4;
        try {
            int state = ((Integer) m.invoke(wm)).intValue();
            return state >= 10 ? state - 10 : state;
        } catch (Exception e) {
            TaskerLog.logWarn("WifiUtil", "getWifiApState: " + e.toString());
            return 4;
        }
    }

    public static int getState(WifiManager wm) {
        return getApState(wm);
    }

    // the access point starts with its stored configuration
    public static boolean setEnabled(WifiManager wm, boolean enabled) {
        Method m = getMethod("setWifiApEnabled", new Class[] { WifiConfiguration.class, boolean.class });
        if (m == null)
            return false;
        try {
            return ((Boolean) m.invoke(wm, null, Boolean.valueOf(enabled))).booleanValue();
        } catch (Exception e) {
            TaskerLog.logWarn("WifiUtil", "setWifiApEnabled: " + e.toString());
            return false;
        }
    }
}
