/*
 * Forwards every drag event on its view to the main activity's handleDrag and returns that boolean
 * to the framework unchanged.
 */
package net.ixletro.android.tasker;

import android.view.DragEvent;
import android.view.View;

final class DragListener implements View.OnDragListener
{
    final Main activity;

    DragListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onDrag(final View view, final DragEvent event)
    {
        return activity.handleDrag(view, event);
    }
}
