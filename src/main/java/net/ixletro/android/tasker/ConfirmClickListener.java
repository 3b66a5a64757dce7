/*
 * Click listener for a prompt dialog's negative button. It sends message code 1 to the dialog's
 * handler, unless there is no handler or flag bit 0x40 is set in the dialog's arguments.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
    final PromptDialog dialog;

    ConfirmClickListener(final PromptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        if (dialog.handler != null && (dialog.getFlags() & 0x40) == 0) {
            dialog.handler.sendEmptyMessage(1);
        }
    }
}
