/*
 * Click handler that opens the main activity's search, whatever the activity's lock state.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ClickRunListener implements View.OnClickListener
{
    final Main activity;

    ClickRunListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clicked)
    {
        activity.showSearch();
    }
}
