package net.ixletro.android.tasker;

/**
 * Reads the value spec of an action, event, state or scene element argument, and names the arg
 * kinds. A spec is "min:max[:default[:step]]" for a number, "kind[:lines]" for a text, and "" for a
 * choice or a check box; a trailing ":?" marks an optional argument.
 */
public final class ParamBits
{
    // indexed by arg kind: 0 int, 1 string, 2 app, 3 bool, 4 icon, 5 bundle, 6 scene
    private static final String[] kindNames = { "int", "string", "app", "bool", "icon", "bundle", "scene" };

    public static String typeName(int kind)
    {
        return (kind >= 0 && kind < kindNames.length) ? kindNames[kind] : "kind" + kind;
    }

    public static String getTypeName(int kind)
    {
        return typeName(kind);
    }

    public static String getKindName(int kind)
    {
        return typeName(kind);
    }

    private static String[] fields(String spec)
    {
        if (spec == null || spec.length() == 0)
            return new String[0];
        String s = isOptional(spec) ? spec.substring(0, spec.length() - 2) : spec;
        return s.split(":");
    }

    private static boolean isOptional(String spec)
    {
        return spec != null && spec.endsWith(":?");
    }

    private static boolean isNumber(String s)
    {
        return s.matches("-?[0-9]+");
    }

    public static boolean isNumeric(String spec)
    {
        String[] f = fields(spec);
        return f.length > 0 && isNumber(f[0]);
    }

    private static int intField(String spec, int index, int def)
    {
        String[] f = fields(spec);
        return (f.length > index && isNumber(f[index])) ? Integer.parseInt(f[index]) : def;
    }

    // 0 for a number or a choice, 1 for a text
    public static int getDataKind(String spec)
    {
        return fields(spec).length == 0 || isNumeric(spec) ? 0 : 1;
    }

    // the text kind, such as "f" for a file or "sname" for a scene name; "" for the others
    public static String label(String spec)
    {
        return getDataKind(spec) == 1 ? fields(spec)[0] : "";
    }

    public static String getText(String spec)
    {
        return label(spec);
    }

    // the smallest number; Integer.MIN_VALUE when the spec gives no range
    public static int start(String spec)
    {
        return isNumeric(spec) ? intField(spec, 0, 0) : Integer.MIN_VALUE;
    }

    // the largest number (Integer.MAX_VALUE when the spec gives none), or the lines of a text
    public static int end(String spec)
    {
        return intField(spec, 1, getDataKind(spec) == 1 ? 0 : Integer.MAX_VALUE);
    }

    public static int getMaxValue(String spec)
    {
        return end(spec);
    }

    public static int getLimit(String spec)
    {
        return end(spec);
    }

    public static int getValueId(String spec)
    {
        return isNumeric(spec) ? intField(spec, 2, start(spec)) : 0;
    }

    public static int step(String spec)
    {
        return isNumeric(spec) ? intField(spec, 3, 1) : 1;
    }

    public static boolean isFlagSet(String spec)
    {
        return isOptional(spec);
    }

    public static boolean isMandatory(String spec)
    {
        return fields(spec).length > 0 && !isOptional(spec);
    }

    // a slot that its definition gives no spec is not shown
    public static boolean isHidden(String spec)
    {
        return spec == null;
    }

    // 1 optional, 2 number, 4 text
    public static int getFlags(String spec)
    {
        return (isOptional(spec) ? 1 : 0) | (isNumeric(spec) ? 2 : 0) | (getDataKind(spec) == 1 ? 4 : 0);
    }

    public static int flags(String spec)
    {
        return getFlags(spec);
    }
}
