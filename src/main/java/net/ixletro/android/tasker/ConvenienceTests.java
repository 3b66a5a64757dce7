package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The old test-action type codes (action 115) that action 344 took over.
 */
public final class ConvenienceTests {
    private static final int[] codes = { 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19 };

    /**
     * The property index of an old option code, its place in codes, or -1 for any other code.
     */
    public static int toPropertyIndex(final int option) {
        return FileUtil.indexOf(option, codes);
    }

    /**
     * The package types read the installed app named by value; an app that isn't installed gives
     * no value.
     */
    public static TestResult evaluate(final Context context, final String logTag, final int option, final String value, final Bundle vars, final String varName) {
        String result = null;
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo info = pm.getPackageInfo(value, 0);
            switch (TestTypeParserC.fromIndex(option)) {
                case PackageVersion:
                    result = String.valueOf(info.versionCode);
                    break;
                case PackageVersionLabel:
                    result = info.versionName;
                    break;
                case PackageName:
                    result = pm.getApplicationLabel(info.applicationInfo).toString();
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            TaskerLog.logWarn(logTag, "no package " + value);
        }
        return new TestResult(result);
    }
}
