package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * Icon action argument (kind 4), as the action editor handles it; IconSource holds the icon.
 */
public abstract class IconArg extends ActionArg
{
    public IconArg()
    {
    }

    public IconArg(PackedData data, String type, int version)
    {
        super(data, type, version);
    }

    public abstract boolean isUnset();

    public abstract void setResource(Resources res, int resId);

    public abstract void setApp(String packageName, String className);

    // true when a tap on the icon runs something, so the editor shows its button
    public abstract boolean hasAction();
}
