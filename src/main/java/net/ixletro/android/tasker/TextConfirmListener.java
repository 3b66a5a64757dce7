/*
 * Click listener for a prompt dialog's positive button. It reads the view's current text and sends
 * it to the dialog's handler as message code 0, with raw and trimmed copies.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.widget.TextView;

final class TextConfirmListener implements android.content.DialogInterface.OnClickListener {
    final PromptDialog dialog;
    final TextView view;

    TextConfirmListener(final PromptDialog dialog, final TextView view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final void onClick(final DialogInterface di, final int i) {
        if (dialog.handler != null) {
            final String s;
            s = view.getText().toString();
            dialog.handler.sendMessage(dialog.createMessage(0, s));
        }
    }
}
