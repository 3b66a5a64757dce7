/*
 * Handles the result of timer configuration. Any message hides the progress indicator and finishes
 * the screen, but only a code-0 message has its "timer" bundle rebuilt, started and saved on the
 * task first.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class TaskTimerConfigureHandler extends Handler {
    final TaskTimerConfigure configure;

    TaskTimerConfigureHandler(TaskTimerConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void handleMessage(Message msg) {
        configure.hideProgress();
        if (msg.what == 0) {
            PackedData data = new PackedData(msg.getData().getBundle("timer"));
            TaskTimer timer = new TaskTimer(data);
            timer.start();
            configure.task.setTimer(timer);
            configure.saveTask();
        }
        configure.finish();
    }
}
