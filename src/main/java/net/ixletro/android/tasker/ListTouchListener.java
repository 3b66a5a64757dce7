/*
 * Touch handler that turns a move near the list's edge into a row drag, on every tab except
 * Variable. ACTION_DOWN records the start point and sets dragState to -2. A later ACTION_MOVE that
 * passes the edge test starts the drag at the row under the start point, and ACTION_UP resets the
 * drag.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class ListTouchListener implements View.OnTouchListener
{
    final Main activity;
    final ListView listView;

    ListTouchListener(final Main activity, final ListView listView)
    {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event)
    {
        // Returns true only when a drag starts; for every other event the list processes the touch
        // itself.
        boolean consumed = false;

        final int action = event.getAction();

        if (activity.currentDataType() != EntityType.Variable)
        {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            if (action == MotionEvent.ACTION_MOVE)
            {
                // -2 is set on ACTION_DOWN and marks a pending drag
                final boolean dragPending = activity.dragState == -2;
                if (dragPending &&
                        DragListHelper.isEdgeDrag(activity, x, listView.getWidth()))
                {
                    final int pos = DragListHelper.pointToPosition(listView, x, y);
                    if (pos != AdapterView.INVALID_POSITION)
                    {
                        final View item = listView.getChildAt(pos);
                        item.setPressed(true);
                        // prefer the point where the touch started
                        final int currentX = activity.dragX == -1 ? x : activity.dragX;
                        final int currentY = activity.dragY == -1 ? y : activity.dragY;

                        final int newPos = DragListHelper.findDropPosition(listView,
                                currentX, currentY);

                        if (newPos != AdapterView.INVALID_POSITION)
                        {
                            activity.startRowDrag(listView, newPos);

                            consumed = true;
                        }
                    }
                }
            }
            else
                if (action == MotionEvent.ACTION_UP)
                    activity.resetDrag(false);
                else
                    if (action == MotionEvent.ACTION_DOWN)
                    {
                        activity.dragX = x;
                        activity.dragY = y;
                        activity.setDragState(-2);
                    }
        }

        return consumed;

    }
}
