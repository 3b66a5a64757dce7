package net.ixletro.android.tasker;

import android.view.View;

/**
 * Sends view clicks on to DoodleEdit.chooseStrokeWidth for the owning editor.
 */
final class DoodleClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;

    DoodleClickListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        DoodleEdit.chooseStrokeWidth(edit);
    }
}
