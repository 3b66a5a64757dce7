package net.ixletro.android.tasker;

import android.content.DialogInterface;

/**
 * A cancelled action picker leaves the action as it was; with no action yet the editor closes.
 */
final class ActionDialogCancelListener implements DialogInterface.OnCancelListener
{
    final ActionEdit edit;

    ActionDialogCancelListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        edit.dialogHandled = true;
        if (edit.action == null)
            edit.finish();
        else
            ActionEdit.applyActionChoice(edit, -1);
    }
}
