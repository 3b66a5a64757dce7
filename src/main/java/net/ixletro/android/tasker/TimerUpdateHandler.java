/*
 * On code-0 messages, rebuilds a TaskTimer from the "timer" bundle, stores it on the widget
 * configuration screen and shows its colon-separated text; other codes are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class TimerUpdateHandler extends Handler {
    final TaskerAppWidgetConfigure configure;

    TimerUpdateHandler(TaskerAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) {
            PackedData data = new PackedData(msg.getData().getBundle("timer"));
            configure.timer = new TaskTimer(data);
            configure.timerView.setText(configure.timer.getDisplayText());
        }
    }
}
