package net.ixletro.android.tasker;

import android.view.View;

/**
 * Adds a new entry to the action's list builder.
 */
final class NewButtonClickListener implements View.OnClickListener
{
    final ActionEdit edit;

    NewButtonClickListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view)
    {
        ActionEdit.addListItem(edit);
    }
}
