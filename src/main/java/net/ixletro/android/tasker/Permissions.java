package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Who may lock and edit items, and the lock icon of list rows.
 */
public final class Permissions {
    private static final int LOCK_SIZE = 32;

    public static boolean isRestrictedMode(Context c) {
        return FileUtil.getPrefs(c).getBoolean("restrictedMode", false);
    }

    public static boolean hasAccess(Context c) {
        return !isRestrictedMode(c);
    }

    // locking is refused to automated test runs, which could not unlock again
    public static boolean hasLockPermission() {
        return !ActivityManager.isUserAMonkey();
    }

    public static boolean isLockVisible(Context c) {
        return FileUtil.getPrefs(c).getBoolean("lockIcons", true);
    }

    public static int getLockColour(Context c) {
        return ThemeUtil.getAccentColor(c);
    }

    public static int getLockSize() {
        return LOCK_SIZE;
    }

    public static void applyLockIcon(Context c, ImageView icon, boolean locked, boolean protect, boolean visible, boolean permission) {
        setLockIcon(c, icon, locked && visible && permission, protect && visible && permission, getLockColour(c), getLockSize());
    }

    // a protected item shows the lock in the lock colour, a locked one in the icon's own colour
    public static void setLockIcon(Context c, ImageView icon, boolean locked, boolean protect, int colour, int size) {
        if (locked || protect) {
            icon.setImageResource(android.R.drawable.ic_lock_lock);
            if (protect)
                icon.setColorFilter(colour);
            else
                icon.clearColorFilter();
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (lp != null) {
                lp.width = size;
                lp.height = size;
                icon.setLayoutParams(lp);
            }
            icon.setVisibility(View.VISIBLE);
        } else
            icon.setVisibility(View.GONE);
    }
}
