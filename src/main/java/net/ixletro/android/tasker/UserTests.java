/*
 * Reports the current user ID as a string for a user test. evaluate takes a UserProperty ordinal,
 * and UserID is the only case handled, so any other property gives a null value.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

public final class UserTests {
    private static final int[] resourceIds = { R.string.test_system_userid };

    public static boolean isSupported() {
        return false;
    }

    public static TestResult evaluate(final Context context, final int option) {
        UserProperty property = UserProperty.values()[option];
        String value = null;

        switch (property) {
            case UserID:
                value = String.valueOf(ServiceLocator.getUserId(context));
                break;
        }

        return (new TestResult(value));
    }

    public static String[] getNames(Resources resources) {
        return (ResourceUtil.getStrings(resources, resourceIds));
    }
}
