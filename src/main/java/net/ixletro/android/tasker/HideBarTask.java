/*
 * Delayed task that hides the main activity's overlay view with GONE, so the view takes no layout
 * space.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class HideBarTask extends DelayedTask
{
    final Main activity;

    HideBarTask(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void execute()
    {
        activity.overlay.setVisibility(View.GONE);
    }
}
