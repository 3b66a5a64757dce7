/*
 * Item-click handler for the task list: it clears the selected profile first, even while the
 * activity is locked, then opens the tapped task only if the activity is unlocked.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class TaskItemClickListener implements AdapterView.OnItemClickListener
{
    final Main activity;

    TaskItemClickListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> arg0, final View arg1,
            final int position, final long id)
    {
        activity.selected = null;
        if (!activity.isLocked())
            activity.openTask(position);
    }
}
