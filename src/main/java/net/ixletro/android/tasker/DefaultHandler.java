package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Target for dialogs opened without a handler: logs what it gets.
 */
public final class DefaultHandler extends Handler {
    @Override
    public final void handleMessage(Message msg) {
        TaskerLog.logInfo("DefaultHandler", "unhandled message " + msg.what);
    }
}
