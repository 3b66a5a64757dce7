/*
 * On message 0, stores the text carried in the message for the keystore.user entry. For every
 * message, loading is then finished, including when the input was not confirmed.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class KeystoreHandler extends Handler
{
    final Main activity;

    KeystoreHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
            activity.storeKeystoreForUser("keystore.user", "<KEYSTORE_PASSWORD>",
                    msg.getData().getString("text"));
        activity.finishLoading();
    }
}
