/*
 * Runnable that writes the daily backup, but only if the main activity is not already finishing
 * when it runs.
 */
package net.ixletro.android.tasker;

final class DeferredFinishCheck implements Runnable
{
    final Main activity;

    DeferredFinishCheck(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (!activity.isFinishing())
            activity.writeDailyBackup();
    }
}
