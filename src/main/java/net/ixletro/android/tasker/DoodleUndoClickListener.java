/*
 * Forwards view clicks to DoodleEdit.undo for the editor it was created with.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleUndoClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;

    DoodleUndoClickListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        DoodleEdit.undo(edit);
    }
}
