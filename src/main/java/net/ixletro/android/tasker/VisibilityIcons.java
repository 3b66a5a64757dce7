package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Reads stored privacy levels and gives the icon that shows one.
 */
public final class VisibilityIcons
{
    public static AccessLevel parse(String name)
    {
        return AccessLevel.valueOf(name);
    }

    // a closed lock for Private, an open one otherwise
    public static int getIcon(Context context, AccessLevel level)
    {
        return ThemeUtil.resolveAttr(context, level == AccessLevel.Private ? R.attr.iconLockedAB : R.attr.iconUnlockedAB);
    }
}
