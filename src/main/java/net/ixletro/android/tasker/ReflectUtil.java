package net.ixletro.android.tasker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers that log and give null (or the default) instead of throwing.
 */
public final class ReflectUtil {
    private static final String TAG = "ReflectUtil";

    public static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            TaskerLog.logWarn(TAG, "classForName: " + name + ": " + t);
            return null;
        }
    }

    /** The class a value stands for: the value itself when it is a Class, else its class name. */
    public static Class toClass(Object value) {
        if (value == null || value instanceof Class)
            return (Class) value;
        return classForName(value.toString());
    }

    /** A public method, inherited ones included, or null. */
    public static Method findMethod(Class c, String name, Class[] params) {
        try {
            return c.getMethod(name, params);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Method findMethodNoArgs(Class c, String name) {
        return findMethod(c, name, new Class[0]);
    }

    /** A method of any access declared by the class or one of its superclasses, made accessible, or null. */
    public static Method findDeclaredMethod(Class c, String name, Class[] params) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (Throwable t) {
            }
        }
        return null;
    }

    public static Method getMethod(Class c, String name, Class[] params) {
        Method m = findMethod(c, name, params);
        if (m == null)
            TaskerLog.logWarn(TAG, "getMethod: " + c + ": no method " + name);
        return m;
    }

    /** Calls m on obj; id names the call in the log. Gives null when m is null or the call fails. */
    public static Object invoke(Method m, Object obj, int id, Object... args) {
        if (m == null)
            return null;
        try {
            return m.invoke(obj, args);
        } catch (Throwable t) {
            TaskerLog.logWarn(TAG, "invoke " + m.getName() + " (" + id + "): " + t);
            return null;
        }
    }

    private static Field findField(Class c, String name, boolean declared) {
        if (!declared) {
            try {
                return c.getField(name);
            } catch (Throwable t) {
                return null;
            }
        }
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable t) {
            }
        }
        return null;
    }

    /** Whether c has the field: a public one, or with declared any declared in c or above. */
    public static boolean hasField(Class c, String name, boolean declared) {
        return findField(c, name, declared) != null;
    }

    /** The value of a field of any access in obj's class or above, or null. */
    public static Object getField(Object obj, String name) {
        Field f = findField(obj.getClass(), name, true);
        try {
            return (f == null) ? null : f.get(obj);
        } catch (Throwable t) {
            TaskerLog.logWarn(TAG, "getField " + name + ": " + t);
            return null;
        }
    }

    public static int getIntField(Object obj, String name, int defaultValue) {
        Object v = getField(obj, name);
        return (v instanceof Integer) ? ((Integer) v).intValue() : defaultValue;
    }
}
