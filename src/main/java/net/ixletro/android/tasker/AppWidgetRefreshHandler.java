/*
 * Closes the widget configuration screen through finishConfig for any message whose what code is
 * nonzero, and ignores code 0.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class AppWidgetRefreshHandler extends Handler {
    final TaskerAppWidgetConfigure configure;

    AppWidgetRefreshHandler(TaskerAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what != 0)
            configure.finishConfig();
    }
}
