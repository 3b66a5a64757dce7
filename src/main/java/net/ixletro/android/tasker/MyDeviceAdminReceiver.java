/*
 * Wraps the device policy service for this app's administrator: isActive asks whether the user has
 * switched the admin on, and lockNow locks the screen, turning the system's SecurityException into
 * a false result and a logged warning.
 */
package net.ixletro.android.tasker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator, which action 16 needs to lock the screen.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver
{
    private static DevicePolicyManager getPolicyManager(Context context)
    {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isActive(Context context)
    {
        DevicePolicyManager dpm = getPolicyManager(context);
        // The policy service can be missing, so a null manager reads as not active.
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MyDeviceAdminReceiver.class));
    }

    // false when the system refuses the lock
    public static boolean lockNow(Context context)
    {
        try
        {
            // The system throws SecurityException here unless this admin is active, which isActive
            // lets callers check first.
            getPolicyManager(context).lockNow();
            return true;
        }
        catch (SecurityException e)
        {
            TaskerLog.logWarn("DeviceAdmin", "lockNow: " + e.getMessage());
            return false;
        }
    }
}
