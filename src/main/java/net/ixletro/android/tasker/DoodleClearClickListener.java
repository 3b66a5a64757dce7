/*
 * Forwards view clicks to DoodleEdit.clear for the editor given at construction, and keeps no
 * other state.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleClearClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;

    DoodleClearClickListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        DoodleEdit.clear(edit);
    }
}
