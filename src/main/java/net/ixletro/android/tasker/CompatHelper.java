package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ConnectivityManager calls that the platform hides (mobile data, radio, Wi-Fi tethering),
 * made by reflection; each can ask first whether the platform has them.
 */
public final class CompatHelper {
    private static final String TAG = "CompatHelper";

    private static Method method(String name, Class[] params) {
        return ReflectUtil.findDeclaredMethod(ConnectivityManager.class, name, params);
    }

    public static boolean canQueryMobileData() {
        return method("getMobileDataEnabled", new Class[0]) != null;
    }

    /** Whether mobile data can be both read and switched. */
    public static boolean isAvailable() {
        return canQueryMobileData() && method("setMobileDataEnabled", new Class[] { boolean.class }) != null;
    }

    public static boolean isMobileDataEnabled(ConnectivityManager cm) {
        return Boolean.TRUE.equals(ReflectUtil.invoke(method("getMobileDataEnabled", new Class[0]), cm, 0));
    }

    public static void setMobileDataEnabled(ConnectivityManager cm, boolean on) {
        ReflectUtil.invoke(method("setMobileDataEnabled", new Class[] { boolean.class }), cm, 1, on);
    }

    public static boolean canSetMobileRadio() {
        return method("setRadio", new Class[] { int.class, boolean.class }) != null;
    }

    public static boolean setMobileRadio(ConnectivityManager cm, int networkType, boolean on) {
        return Boolean.TRUE.equals(ReflectUtil.invoke(method("setRadio", new Class[] { int.class, boolean.class }), cm, 2, networkType, on));
    }

    /** The patterns of interface names that Wi-Fi tethering can use; empty when unknown. */
    public static List getRegexes(Context context) {
        Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object r = (cm == null) ? null : ReflectUtil.invoke(method("getTetherableWifiRegexes", new Class[0]), cm, 3);
        return (r instanceof String[]) ? Arrays.asList((String[]) r) : new ArrayList();
    }

    /** Whether Wi-Fi tethering can be offered: the device has Wi-Fi and names tetherable interfaces. */
    public static boolean supportsWifi(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI) && !getRegexes(context).isEmpty();
    }

    public static String describe(Context context) {
        return "wifi feature: " + context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)
                + ", tether regexes: " + getRegexes(context).size();
    }
}
