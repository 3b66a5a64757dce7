/*
 * Syncs the run button with execution: a stop icon while MacroEdit is running and the test icon
 * otherwise, each resolved from a theme attribute. Other widgets are enabled only when nothing is
 * running.
 */
package net.ixletro.android.tasker;

final class MacroEditRunButtonRunnable implements Runnable {
    private final MacroEdit mMacroEdit;

    MacroEditRunButtonRunnable(MacroEdit macroEdit) {
        mMacroEdit = macroEdit;
    }

    @Override
    final public void run() {
        int iconId = R.attr.iconTestTask;

        boolean isRunning = mMacroEdit.isRunning();
        if (isRunning) {
            iconId = R.attr.iconAVStop;
        }
        if (mMacroEdit.runButton != null) {
            mMacroEdit.runButton.setImageResource(ThemeUtil.getAttrResId(mMacroEdit, iconId));
        }
        mMacroEdit.enableWidgets(!isRunning);
    }
}
