/*
 * Runnable that selects a fixed index on the activity's callback, and skips this when the callback
 * is null at run time.
 */
package net.ixletro.android.tasker;

final class SelectIndexRunnable implements Runnable
{
    final Main activity;
    final int index;

    SelectIndexRunnable(final Main activity, final int index)
    {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run()
    {
        if (activity.callback != null)
            activity.callback.selectIndex(index);
    }
}
