/*
 * Any message, whatever its content, just triggers MacroEdit.onHandlerMessage.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class MacroEditHandler extends Handler {
    private final MacroEdit mMacroEdit;

    MacroEditHandler(MacroEdit macroEdit) {
        mMacroEdit = macroEdit;
    }

    @Override
    final public void handleMessage(Message message) {
        mMacroEdit.onHandlerMessage();
    }
}
