/*
 * Handles a message carrying edited text for one argument slot of an ActionEdit. On message code 1
 * it stores the text in the action, mirrors it into that slot's edit field and refreshes the
 * dependent UI.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ActionEditHandler2 extends Handler {
    final int index;
    final ActionEdit edit;

    ActionEditHandler2(final ActionEdit actionEdit, final int index) {
        this.edit = actionEdit;
        this.index = index;
    }

    @Override
    public final void handleMessage(final Message message) {
        // Other message codes are ignored. The text is read from the "text" key of the message's
        // data Bundle.
        if (message.what == 1) {
            final String text = message.getData().getString("text");
            edit.action.setStringArg(index, text);
            edit.argEdits[index].setText(text);
            edit.setUIFromAction(index);
            edit.updateLinkedArg();
        }
        return;
    }
}
