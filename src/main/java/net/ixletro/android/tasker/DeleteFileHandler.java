/*
 * On message 0, deletes the file chosen by TextUtil.getDeleteTarget and reports the outcome as an
 * error or a toast.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.io.File;

final class DeleteFileHandler extends Handler
{
    final Main activity;

    DeleteFileHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
        {
            final File file = TextUtil.getDeleteTarget(activity);
            // A null target and a failed delete both lead to the error, which gets an empty name
            // when there is no file.
            if (file == null || !file.delete())
                FileUtil.showError(activity, 26, new Object[] { file == null ? "" : file.getName() });
            else
                FileUtil.showToast(activity, R.string.button_label_ok, new Object[0]);
        }
    }
}
