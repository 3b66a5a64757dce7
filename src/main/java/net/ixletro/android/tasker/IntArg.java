package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/**
 * Whole-number action argument (kind 0): a value, a spinner index, or a variable that gives the
 * value at run time.
 */
public class IntArg extends ActionArg
{
    protected int value;
    protected boolean set;

    public IntArg()
    {
        value = 0;
        set = false;
    }

    public IntArg(int v)
    {
        value = v;
        set = true;
    }

    public IntArg(PackedData data)
    {
        super(data, "Int", 1);
        set = data != null && data.has("val");
        value = set ? data.getInt("val") : 0;
    }

    public PackedData serialize(int flags)
    {
        PackedData data = new PackedData("Int", 1);
        super.saveTo(data);
        if (set)
            data.putInt("val", value);
        return data;
    }

    public final int getValue()
    {
        return value;
    }

    public final int getIntValue()
    {
        return value;
    }

    public final int getInt()
    {
        return value;
    }

    public final int getIndex()
    {
        return value;
    }

    public final boolean isPresent()
    {
        return isSet();
    }

    public final boolean hasText()
    {
        return varName != null;
    }

    public final String getText()
    {
        return getValueText();
    }

    public final String getString()
    {
        return getValueText();
    }

    public final boolean matches(String text)
    {
        return getValueText().contains(text);
    }

    /**
     * The value, or the variable's value where one is set.
     */
    public final int resolve(Context context, Bundle vars)
    {
        return varName == null ? value : evaluate(context, vars);
    }

    public final void setValue(int v)
    {
        value = v;
        set = true;
        varName = null;
    }

    public final boolean hasValue()
    {
        return set;
    }

    public final boolean isSet()
    {
        return set || varName != null;
    }

    public boolean isComplete()
    {
        return isSet();
    }

    /**
     * The variable's name when one is set, else the number.
     */
    public final String getValueText()
    {
        return varName != null ? varName : String.valueOf(value);
    }

    /**
     * The variable's value as a number, or Integer.MAX_VALUE when it is unset or not a number.
     */
    public final int evaluate(Context context, Bundle vars)
    {
        String s = VariableStore.getVariableValue(context, varName, vars);
        if (s != null)
        {
            try
            {
                return Integer.parseInt(s.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return Integer.MAX_VALUE;
    }
}
