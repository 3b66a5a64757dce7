package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Whether the app is licensed, as the store answers it. The store stand-in answers unpaid, so
 * this stays false outside tests; nothing here grants a licence.
 */
public final class LicenseHelper {
    public static boolean isLicensed(Context context) {
        return StoreBilling.paid;
    }
}
