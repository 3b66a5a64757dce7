/*
 * On any message, whatever its code, starts Main from the listener's Tasker activity with the
 * pending transition set to none and FLAG_ACTIVITY_NO_ANIMATION.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class DelayedLaunchHandler extends Handler {
    final TaskerStartListener listener;

    DelayedLaunchHandler(TaskerStartListener listener) {
        this.listener = listener;
    }

    @Override
    public final void handleMessage(Message msg) {
        listener.tasker.overridePendingTransition(0, 0);
        listener.tasker.startActivity(new Intent(listener.tasker, Main.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }
}
