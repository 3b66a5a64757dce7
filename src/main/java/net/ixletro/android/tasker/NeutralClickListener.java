/*
 * Click listener for a prompt dialog's neutral button. It sends the view's current text to the
 * dialog's handler as message code 2, with raw and trimmed copies built by createMessage.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.widget.TextView;

final class NeutralClickListener implements android.content.DialogInterface.OnClickListener
{

    final PromptDialog dialog;
    final TextView view;

    NeutralClickListener(final PromptDialog dialog, final TextView view)
    {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        if (dialog.handler != null)
        {
            String s = view.getText().toString();
            dialog.handler.sendMessage(dialog.createMessage(2, s));
        }
    }
}
