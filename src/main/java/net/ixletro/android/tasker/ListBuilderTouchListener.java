package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps the page from scrolling while a finger is on the list builder, so the list scrolls.
 */
final class ListBuilderTouchListener implements View.OnTouchListener
{
    final ActionEdit edit;

    ListBuilderTouchListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        int a = event.getActionMasked();
        edit.contentScroller.requestDisallowInterceptTouchEvent(a != MotionEvent.ACTION_UP && a != MotionEvent.ACTION_CANCEL);
        return false;
    }
}
