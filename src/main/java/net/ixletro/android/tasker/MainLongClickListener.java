/*
 * Long-click handler that hides the activity's menus and resets usage counter 430; it always
 * returns true, which consumes the press so no normal click follows.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class MainLongClickListener implements View.OnLongClickListener
{
    final Main activity;

    MainLongClickListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(final View arg0)
    {
        activity.hideMenus();
        UsageCounter.resetCount(activity, 430);
        return true;
    }
}
