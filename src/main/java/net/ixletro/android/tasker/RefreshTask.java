/*
 * Delayed task that refreshes the whole main activity by calling refreshAll with false.
 */
package net.ixletro.android.tasker;

final class RefreshTask extends DelayedTask
{
    final Main activity;

    RefreshTask(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void execute()
    {
        activity.refreshAll(false);
    }
}
