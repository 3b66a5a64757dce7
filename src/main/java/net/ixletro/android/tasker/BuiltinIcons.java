package net.ixletro.android.tasker;

import java.lang.reflect.Field;

/**
 * The icons that Android itself carries, by drawable name.
 */
public final class BuiltinIcons {
    public static String[] getNames() {
        final Field[] fields = android.R.drawable.class.getFields();
        final String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            names[i] = fields[i].getName();
        return names;
    }
}
