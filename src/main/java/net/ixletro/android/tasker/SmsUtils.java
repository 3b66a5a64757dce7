package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/**
 * The default SMS app, a choice the platform offers from API 19.
 */
public final class SmsUtils {

    public static boolean supportsDefaultApp() {
        return Build.VERSION.SDK_INT >= 19;
    }

    // null when no default is set
    public static String getDefaultApp(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }
}
