/*
 * Sets the enabled state of MacroEdit's run and secondary buttons. A null Boolean leaves that
 * button unchanged, and a button that is null is skipped.
 */
package net.ixletro.android.tasker;

final class MacroEditEnableRunnable implements Runnable {
    private final MacroEdit mMacroEdit;
    private final Boolean mEnableRun;
    private final Boolean mEnableSecondaryButton;

    MacroEditEnableRunnable(MacroEdit macroEdit, Boolean enableRun, Boolean enableSecondaryButton) {
        mMacroEdit = macroEdit;
        mEnableRun = enableRun;
        mEnableSecondaryButton = enableSecondaryButton;
    }

    @Override
    final public void run() {
        if (mEnableRun != null && mMacroEdit.runButton != null) {
            mMacroEdit.runButton.setEnabled(mEnableRun);
        }
        if (mEnableSecondaryButton != null && mMacroEdit.secondaryButton != null) {
            mMacroEdit.secondaryButton.setEnabled(mEnableSecondaryButton);
        }
    }
}
