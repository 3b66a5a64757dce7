/*
 * Carries a deferred action (locked flag, code, args) that runs when message 0 arrives; any other
 * message is taken as a refusal that either reports a lock failure or redraws the tabs.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class CallbackHandler extends Handler
{
    final Main activity;
    final boolean locked;
    final int code;
    final Object[] args;

    CallbackHandler(final Main activity, final boolean locked, final int code, final Object[] args)
    {
        this.activity = activity;
        this.locked = locked;
        this.code = code;
        this.args = args;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
            activity.runDeferred(locked, code, args);
        else
            if (locked)
                activity.showDialog(false, "lockfail");
            else
                if (code == 13 || code == 14)
                    activity.setTabsDisplay();
    }
}
