/*
 * Validates the text carried in the message and shows the result in a prompt dialog, or shows an
 * error when validation returns null. Every message is handled this way, whatever its what code.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class TextResultHandler extends Handler
{
    final Main activity;

    TextResultHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        final String result = TextUtil.validate(activity, msg.getData().getString("text"));

        if (result == null)
            FileUtil.showError(activity, 1925,
                    new Object[] { ResourceUtil.getString(activity, 1280, new Object[0]) });
        else
            PromptDialog.createDialog(activity, null, 1280, result, R.string.button_label_ok, -1,
                    -1, 521).show(activity);

    }
}
