package net.ixletro.android.tasker;

import android.content.DialogInterface;

/**
 * Applies the action picked in the action picker, unless a cancel already handled the close.
 */
final class ActionDialogDismissListener implements DialogInterface.OnDismissListener
{
    final ActionEdit edit;
    final ActionSelectDialog dialog;

    ActionDialogDismissListener(ActionEdit edit, ActionSelectDialog dialog)
    {
        this.edit = edit;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d)
    {
        if (edit.dialogHandled)
            return;
        edit.dialogHandled = true;
        edit.currentDialog = null;
        ActionEdit.applyActionChoice(edit, dialog.getSelected());
    }
}
