/*
 * Handler that refreshes the main activity's list on message 0 and ignores every other message.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler
{
    final Main activity;

    RefreshHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
            activity.refreshList();
    }
}
