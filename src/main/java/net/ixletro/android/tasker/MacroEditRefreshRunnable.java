/*
 * Refreshes MacroEdit's state with updateState first, then shows the given inconsistency message.
 */
package net.ixletro.android.tasker;

final class MacroEditRefreshRunnable implements Runnable {
    private final MacroEdit mMacroEdit;
    private final String mMessage;

    MacroEditRefreshRunnable(MacroEdit macroEdit, String message) {
        mMacroEdit = macroEdit;
        mMessage = message;
    }

    @Override
    final public void run() {
        mMacroEdit.updateState();

        mMacroEdit.showInconsistency(mMessage);
    }
}
