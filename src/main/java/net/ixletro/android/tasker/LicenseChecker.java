package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Despite its name, a keyguard helper: whether the lock screen is showing. It has nothing to do
 * with the licence.
 */
public final class LicenseChecker {
    private static KeyguardManager keyguardManager = null;

    /**
     * Looks up the keyguard service once; isKeyguardLocked reads it afterwards.
     */
    public static synchronized boolean isAvailable(Context ctx) {
        if (keyguardManager == null)
            keyguardManager = (KeyguardManager) ServiceLocator.getService(ctx, Context.KEYGUARD_SERVICE, "LicenseChecker", "isAvailable");
        return keyguardManager != null;
    }

    public static synchronized boolean isKeyguardLocked() {
        return (keyguardManager != null) && keyguardManager.isKeyguardLocked();
    }
}
