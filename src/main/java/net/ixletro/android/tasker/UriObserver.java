/*
 * Turns bursts of content changes into one delayed notification. Each onChange makes sure a lock
 * keyed by the uri is held and restarts a delayMS timer. When the timer fires, WeakHandler sends
 * message 1 to the supplied handler. unregister releases the lock and cancels any pending timer.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

final class UriObserver extends ContentObserver
{
    private String uri;
    private Context context;
    private long delayMS;
    private Handler handler = null;
    private Handler delayedHandler = null;

    public UriObserver(Context _context, String _uri, long _delayMS,
            Handler _handler)
    {
        super(_handler);

        handler = _handler;
        context = _context.getApplicationContext();
        uri = _uri;
        delayMS = _delayMS;

        delayedHandler = new WeakHandler(handler);

        return;
    }

    private void cancelPendingUpdate()
    {
        if (delayedHandler.hasMessages(2))
            delayedHandler.removeMessages(2);

        return;
    }

    public final void unregister()
    {
        if (LockManager.isHeld(uri))
            LockManager.release(context, uri);

        cancelPendingUpdate();

        return;
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        if (LockManager.isHeld(uri) == false)
            LockManager.acquire(context, uri);

        super.onChange(selfChange);

        cancelPendingUpdate();

        // With delayMS 500, changes at 0 and 300 ms produce one message at about 800 ms.
        delayedHandler.sendEmptyMessageDelayed(2, delayMS);

        return;
    }
}
