package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages by role.
 */
public final class PackageUtils {

    // packages that receive delivered SMS, the ones that may become the default SMS app
    public static List getSmsAppPackages(PackageManager pm) {
        List packages = new ArrayList();
        List receivers = pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_DELIVER"), 0);
        for (int i = 0; i < receivers.size(); i++) {
            String name = ((ResolveInfo) receivers.get(i)).activityInfo.packageName;
            if (!packages.contains(name))
                packages.add(name);
        }
        return packages;
    }
}
