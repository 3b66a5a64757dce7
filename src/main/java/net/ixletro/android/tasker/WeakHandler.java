/*
 * Forwards every message it receives, whatever its code, to a weakly held handler as an empty
 * message 1. Once that handler is collected, messages are dropped.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandler extends Handler
{
    WeakReference target;

    WeakHandler(Handler _h)
    {
        target = new WeakReference(_h);
    }

    @Override
    public final void handleMessage(Message _msg)
    {
        if (target != null)
        {
            Handler h;
            h = (Handler) target.get();
            if (h != null)
                h.sendEmptyMessage(1);
        }
    }
}
