/*
 * Keeps the app language in the "lang" preference and applies it to the resources and the name
 * tables built from them. initLanguage runs once per process, seeding the preference from the
 * device language when it is missing, then calls applyLanguage, which changes the locale and
 * rebuilds the event, action and state name lists. updateAndroidLanguage can also be called alone
 * to bring the resource configuration in line with the preference.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class LanguageUtil
{

    /**
     * Set at the end of the first initLanguage; later calls return at once.
     */
    private static boolean initialized = false;

    public static char getDecimalSeparator()
    {
        // Reads the default locale's symbols, e.g. ',' under German and '.' under English.
        return (new DecimalFormatSymbols()).getDecimalSeparator();
    }

    public static String getLanguage(SharedPreferences sharedpreferences)
    {
        // Defaults to "en" and maps the stored value "English" to "en".
        String s = sharedpreferences.getString("lang", "en");
        if (s.equals("English"))
            s = "en";
        return s;
    }

    public static final synchronized void initLanguage(Context context)
    {
        if (!initialized)
        {
            SharedPreferences sharedpreferences = FileUtil.getPrefs(context);
            if (!sharedpreferences.contains("lang"))
            {
                Resources resources = context.getResources();
                String s = resources.getConfiguration().locale.getLanguage();
                // The device language is kept only when it appears in languages_short and
                // checkNotTaskerBuild is false; otherwise "en" is stored.
                if (Kid.checkNotTaskerBuild(context) || FileUtil.indexOf(s, resources.getStringArray(R.array.languages_short)) == -1)
                    s = "en";
                sharedpreferences.edit().putString("lang", s).commit();
            }
            long l = System.currentTimeMillis();
            applyLanguage(context, sharedpreferences);
            TaskerLog.logInfo("Lang", (new StringBuilder()).append("upd: ").append(System.currentTimeMillis() - l).toString());
            initialized = true;
        }
    }

    public static void applyLanguage(Context context, SharedPreferences sharedpreferences)
    {
        String s = getLanguage(sharedpreferences);
        Resources resources = context.getResources();
        updateAndroidLanguage(context);
        ResourceUtil.applyLocale(resources, s);
        EventSpecs.loadNames(context);
        EventSpecs.sortEvents(context);
        ActionSpecs.buildNameTable(context);
        ActionSpecs.buildGroupLists(context);
        StateRegistry.loadStateNames(context);
        StateRegistry.sortStates(context);
        AppSelect.reset();
    }

    public static final boolean hasUserGuide(String s)
    {
        // Returns false only for "ru", "de" and "it".
        return !s.equals("ru") && !s.equals("de") && !s.equals("it");
    }

    public static void updateAndroidLanguage(Context context)
    {
        if (!Kid.checkNotTaskerBuild(context))
        {
            String s = getLanguage(FileUtil.getPrefs(context));
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            String s1 = configuration.locale.getLanguage();
            TaskerLog.logInfo("Lang", (new StringBuilder()).append("updateAndroidLanguage: curlang: ").append(s1).append(" prefLang: ").append(s).toString());
            // The configuration is updated only when the current locale language differs from the
            // preference.
            if (!s1.equals(s))
            {
                configuration.locale = new Locale(s);
                resources.updateConfiguration(configuration, null);
            }
        }
    }
}
