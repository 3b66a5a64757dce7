/*
 * A long click opens a colour picker seeded with the colour at this listener's index, passing a
 * ColourPickerHandler bound to this listener to store the result. Returning true consumes the
 * event.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleColourLongClickListener
    implements android.view.View.OnLongClickListener
{

    final DoodleEdit edit;
    final int index;

    DoodleColourLongClickListener(DoodleEdit edit, int i)
    {
        this.edit = edit;
        index = i;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        int i = ColorUtil2.parseColor(edit.colours[index]);
        ColorPicker.create(edit, new ColourPickerHandler(this), i).show(edit);
        return true;
    }
}
