/*
 * Click handler that enables wifi through the main activity, but only while the activity is not
 * locked.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ClickListener implements View.OnClickListener
{
    final Main activity;

    ClickListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view)
    {
        if (!activity.isLocked())
            activity.enableWifi();
    }
}
