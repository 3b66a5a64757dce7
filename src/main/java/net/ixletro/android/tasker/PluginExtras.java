/*
 * Reads and writes plugin values in Android Intents and Bundles, and checks variable names. Typed
 * reads go through getBundleValue, which returns the stored object only when its runtime class is
 * exactly the requested class; otherwise it returns null, logging a warning when the key is
 * present. getIntentValue and getRelevantVariables are built on getBundleValue.
 * setRelevantVariables and getRelevantVariables use the same extra key. isVariableNameValid keeps
 * its compiled pattern in a static field after the first call.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;
import java.util.regex.Pattern;

//
// Methods for access to plugin extras bundle elements.
//

public final class PluginExtras {
    private static Pattern variableNamePattern = null;

    // reads a typed value from the intent extras, or null if the extra is absent
    static Object getIntentValue (Intent intent, String key, Class expectedType, String msgContext)
    {
        return intent.hasExtra(key) ? getBundleValue(intent.getExtras(), key, expectedType, msgContext) : null;
    }

    // stores the list of relevant variable names in the intent
    public static void setRelevantVariables (Intent intent, String[] varList)
    {
        intent.putExtra("net.ixletro.android.tasker.RELEVANT_VARIABLES", varList);
    }

    public static boolean isVariableNameValid(String varName)
    {
        boolean result = false;

        if (varName != null)
        {
            if (variableNamePattern == null)
                variableNamePattern = Pattern.compile("%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]]",0);
            // The pattern needs one or more percent signs, then at least three word characters,
            // where neither the first nor the last may be an underscore. Example: %ab1 matches,
            // but %ab and %_ab do not.
            if (variableNamePattern.matcher(varName).matches())
            {
                int length = varName.length();

                boolean isLocal = true;
                int digitCount = 0;
                // Any uppercase letter marks the name as not local and ends the scan. Digits are
                // counted so that an all-digit name can be rejected afterwards. Example: %123
                // passes the regex but fails the digit check, because 3 digits equals the length
                // of 123.
                for (int i=0; i<length; i++)
                {
                    final char c = varName.charAt(i);
                    if (Character.isUpperCase(c)) {
                        isLocal = false;
                        break;
                    } else if (Character.isDigit(c))
                        digitCount++;
                }

                // name must not be all digits
                if (isLocal)
                    isLocal = digitCount != varName.replace("%", "").length();

                if (isLocal)
                    result = true;
                else
                    Log.d("TaskerPlugin", "variableNameValid: name not local: "+varName);
            } else
                Log.d("TaskerPlugin", "variableNameValid: invalid name: "+varName);
        } else
            Log.d("TaskerPlugin", "variableNameValid: null name");

        return result;
    }

    // reads the relevant variable list from a bundle
    public static String[] getRelevantVariables(Bundle bundle)
    {
        // A missing key, or a value that is not exactly String[], gives null here; the next step
        // turns that into an empty array.
        String[] varList = (String[])getBundleValue(bundle, "net.ixletro.android.tasker.RELEVANT_VARIABLES", String[].class,
                "getRelevantVariableList");
        if (varList == null)
            varList = new String[0];  // never return null
        return varList;
    }

    // get typed element aka type-specific getter
    static Object getBundleValue (Bundle bundle, String key, Class expectedType, String msgContext)
    {
        Object result = null;
        // A null bundle or an absent key returns null without logging. A key mapped to null, or to
        // a value of another class, is logged as a warning and also gives null.
        if (bundle != null && bundle.containsKey(key))
        {
            Object value = bundle.get(key);
            if (value == null)
                Log.w("TaskerPlugin", msgContext + ": " + key + ": null value");
            else
            {
                // The class comparison is exact, so an instance of a subclass of expectedType is
                // rejected.
                if (value.getClass() != expectedType)
                {
                    Log.w("TaskerPlugin", msgContext + ": " + key + ": expected " +
                            expectedType.getName() + ", got " + value.getClass().getName());
                }
                else
                    result = value;
            }
        }

        return result;
    }

    private static int[] idCache = null;
    private static int idCounter = 0;
    private static SecureRandom random = null;
}
