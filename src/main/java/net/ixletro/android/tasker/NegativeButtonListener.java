/*
 * On cancel, posts an empty message with code 1 to the dialog's handler if one exists; without a
 * handler the button only dismisses.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {
    final TaskPropertiesDialog dialog;

    NegativeButtonListener(TaskPropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        if (dialog.handler != null)
            dialog.handler.sendEmptyMessage(1);
    }
}
