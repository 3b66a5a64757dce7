/*
 * Opens the selected entity: message 0 shows its contents by id, and any other message opens it in
 * the editor. Both paths need activity.selected to be non-null.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class MainHandler extends Handler
{
    final Main activity;

    MainHandler(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg)
    {
        if (msg.what == 0)
            activity.displayEntityContents(new int[] { activity.selected.getId() });
        else
            activity.editEntity(activity.selected, true);

    }
}
