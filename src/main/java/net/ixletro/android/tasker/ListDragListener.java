/*
 * Drag listener bound to one ListView; it passes that list with each event to the main activity's
 * handleListDrag and returns the consumed result.
 */
package net.ixletro.android.tasker;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

final class ListDragListener implements View.OnDragListener
{
    final Main activity;
    final ListView listView;

    ListDragListener(final Main activity, final ListView listView)
    {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public final boolean onDrag(final View view, final DragEvent event)
    {
        return activity.handleListDrag(listView, view, event);
    }
}
