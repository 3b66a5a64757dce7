/*
 * Delayed task that makes the main activity's overlay view visible again, the counterpart of
 * HideBarTask.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ShowBarTask extends DelayedTask
{
    final Main activity;

    ShowBarTask(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void execute()
    {
        activity.overlay.setVisibility(View.VISIBLE);
    }
}
