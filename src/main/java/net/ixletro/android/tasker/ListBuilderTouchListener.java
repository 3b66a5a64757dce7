package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the editor's page from scrolling while a finger is on its list builder, so the list
 * scrolls.
 */
final class ListBuilderTouchListener implements View.OnTouchListener
{
    // the editor that shows the list; the scroll views are found from the touched list itself
    ListBuilderTouchListener(HasArgsEdit edit)
    {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        int a = event.getActionMasked();
        // the request goes up through every scroll view that holds the list
        view.getParent().requestDisallowInterceptTouchEvent(a != MotionEvent.ACTION_UP && a != MotionEvent.ACTION_CANCEL);
        return false;
    }
}
