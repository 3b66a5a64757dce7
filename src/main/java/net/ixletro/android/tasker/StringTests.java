/*
 * Evaluates string tests, with length as the only property handled. Option 11 maps to the Length
 * ordinal, and evaluate reports the string's length as text.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

public final class StringTests {
    private static final int[] resourceIds = { R.string.test_string_length };

    /**
     * Every option code other than 11 gives -1.
     */
    public static int toPropertyIndex(final int option) {
        StringProperty property = null;
        switch (option) {
            case 11:
                property = StringProperty.Length;
                break;
        }

        return ((property == null) ? -1 : property.ordinal());
    }

    public static TestResult evaluate(final int propertyIndex, final String value) {
        final StringProperty property = StringProperty.values()[propertyIndex];
        String result = null;
        switch (property) {
            case Length: {
                // A null input gives a null value, while an empty string gives "0".
                if (value != null) {
                    result = String.valueOf(value.length());
                }
                }
                break;
        }

        return (new TestResult(result));
    }

    public static String[] getNames(Resources resources) {
        return (ResourceUtil.getStrings(resources, resourceIds));
    }
}
