/*
 * Delayed task that turns the activity's progress indicator off and passes keepVisible to
 * setProgress unchanged.
 */
package net.ixletro.android.tasker;

final class ProgressHideTask extends DelayedTask
{
    final Main activity;
    final boolean keepVisible;

    ProgressHideTask(final Main activity, final boolean keepVisible)
    {
        this.activity = activity;
        this.keepVisible = keepVisible;
    }

    @Override
    public final void execute()
    {
        activity.setProgress(false, keepVisible);
    }
}
