/*
 * Holds an action's on/off or spinner choice as an int, with a flag for whether it was ever given.
 * It reads and writes the choice as a packed "Bool" record that omits "val" while unset, and turns
 * it into the on/off word or the spinner label. The boolean getters other than isSet treat any
 * nonzero value as on, whether set or not.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * On/off action argument (kind 3). Where the spec shows it as a spinner it holds the chosen index.
 */
public class BoolArg extends ActionArg
{
    // the on and off words
    private static final int ON_ID = 60100;
    private static final int OFF_ID = 60101;

    protected int value;
    protected boolean set;

    public BoolArg(int v)
    {
        value = v;
        set = true;
    }

    public BoolArg(PackedData data)
    {
        super(data, "Bool", 1);
        // A null record, or one without "val", leaves the argument unset with value 0, so hasValue
        // is false.
        set = data != null && data.has("val");
        value = set ? data.getInt("val") : 0;
    }

    public PackedData serialize(int flags)
    {
        PackedData data = new PackedData("Bool", 1);
        super.saveTo(data);
        // An unset argument writes no "val", so reading the record back leaves it unset again.
        if (set)
            data.putInt("val", value);
        return data;
    }

    public final void setBoolValue(boolean on)
    {
        setIntValue(on ? 1 : 0);
    }

    public final void setIntValue(int v)
    {
        value = v;
        set = true;
    }

    public final boolean hasValue()
    {
        return set;
    }

    public final boolean isSet()
    {
        // Unlike isOn, this is also false when no value was ever given.
        return set && value != 0;
    }

    public boolean isComplete()
    {
        // An unset argument still counts as complete when it takes its value from a variable.
        return set || varName != null;
    }

    public final boolean isOn()
    {
        return value != 0;
    }

    public final boolean isChecked()
    {
        return value != 0;
    }

    public final int getIndex()
    {
        return value;
    }

    // the choice of an on, off or toggle spinner, else 1 for on
    public final int getValue()
    {
        return value;
    }

    public final boolean isTrue()
    {
        return value != 0;
    }

    public final boolean getBool()
    {
        return value != 0;
    }

    public final boolean getBoolean()
    {
        return value != 0;
    }

    public final boolean isFlag()
    {
        return value != 0;
    }

    public final void setFlag(boolean on)
    {
        setBoolValue(on);
    }

    public final void setChecked(boolean on)
    {
        setBoolValue(on);
    }

    public final String describe(Resources res)
    {
        return ResourceUtil.getString(res, value != 0 ? ON_ID : OFF_ID);
    }

    public final String getText(Resources res)
    {
        return describe(res);
    }

    /**
     * The chosen spinner label where the spec gives choices, else the argument's label when on.
     */
    public final String getDisplayText(Resources res, int code, int index)
    {
        if (ActionSpecs.isBoolSpinner(code, index))
        {
            String[] names = ResourceUtil.getStringArray(res, ActionSpecs.getSpinnerRes(code, index));
            // An index outside the labels, such as a stored 5 with three labels, is shown as the
            // number itself.
            return (value >= 0 && value < names.length) ? names[value] : String.valueOf(value);
        }
        // Off shows as an empty string.
        return value != 0 ? ActionSpecs.getActionLabel(res, code, index) : "";
    }
}
