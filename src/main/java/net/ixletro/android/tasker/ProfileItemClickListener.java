/*
 * Item-click handler for the profile list that opens the tapped position through the main activity
 * and ignores taps while the activity is locked.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class ProfileItemClickListener implements AdapterView.OnItemClickListener
{
    final Main activity;

    ProfileItemClickListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> arg0, final View arg1, final int position,
            final long id)
    {
        if (!activity.isLocked())
            activity.openItem(position);
    }
}
