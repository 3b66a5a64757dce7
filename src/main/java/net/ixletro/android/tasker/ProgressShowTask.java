/*
 * Delayed task that turns the activity's progress indicator on and passes keepVisible to
 * setProgress unchanged.
 */
package net.ixletro.android.tasker;

final class ProgressShowTask extends DelayedTask
{
    final Main activity;
    final boolean keepVisible;

    ProgressShowTask(final Main activity, final boolean keepVisible)
    {
        this.activity = activity;
        this.keepVisible = keepVisible;
    }

    @Override
    public final void execute()
    {
        activity.setProgress(true, keepVisible);
    }
}
