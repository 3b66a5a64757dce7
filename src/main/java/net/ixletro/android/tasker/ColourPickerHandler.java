/*
 * Handles the colour picker's reply. For message 0 it stores the chosen colour, as a string, in
 * the editor slot at the listener's index. It then clicks that slot's button so the normal button
 * handling runs.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ColourPickerHandler extends Handler
{

    final DoodleColourLongClickListener listener;

    ColourPickerHandler(DoodleColourLongClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
        case 0:
            listener.edit.colours[listener.index] = ColorUtil2.toColorString(message.getData().getInt("colour"));
            listener.edit.colourButtons[listener.index].performClick();
            break;
        }
    }
}
