/*
 * Forwards view clicks to DoodleEdit.redo for the editor it was created with.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleRedoClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;

    DoodleRedoClickListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        DoodleEdit.redo(edit);
    }
}
