package net.ixletro.android.tasker;

import android.net.wifi.WifiInfo;
import android.os.Build;

/**
 * The frequency of the current Wi-Fi connection, in MHz; WifiInfo reports it from Lollipop (API 21).
 */
public final class WifiFrequencyHelper {
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getFrequency(WifiInfo info) {
        return info.getFrequency();
    }
}
