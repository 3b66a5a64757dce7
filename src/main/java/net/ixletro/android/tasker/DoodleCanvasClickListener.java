/*
 * Forwards view clicks to the owning editor's canvas by calling its handleClick method.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleCanvasClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;

    DoodleCanvasClickListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        edit.canvas.handleClick();
    }
}
