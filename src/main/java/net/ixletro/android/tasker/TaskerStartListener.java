/*
 * When started, schedules a DelayedLaunchHandler message 400 ms later, which then opens Main.
 */
package net.ixletro.android.tasker;

final class TaskerStartListener implements StartCallback {
    final Tasker tasker;

    TaskerStartListener(Tasker tasker) {
        this.tasker = tasker;
    }

    @Override
    public final void onStart() {
        new DelayedLaunchHandler(this).sendEmptyMessageDelayed(0, 400);
    }
}
