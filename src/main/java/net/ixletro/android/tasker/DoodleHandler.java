/*
 * Handles messages for a doodle editor: message 0 redraws its canvas, and every other code is
 * ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class DoodleHandler extends Handler
{
    final DoodleEdit edit;

    DoodleHandler(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case 0:
            edit.canvas.redraw();
            break;
        }
    }
}
