/*
 * Routes a ChoiceDialog pick to MacroEdit.onChoose, together with the request code fixed at
 * construction, then dismisses the dialog. Previews are ignored.
 */
package net.ixletro.android.tasker;

final class MacroEditChoiceListener implements ChoiceDialog.ChoiceListener {
    private final MacroEdit mMacroEdit;
    private final int mCode;
    private final ChoiceDialog mChoiceDialog;

    MacroEditChoiceListener(MacroEdit macroEdit, int code, ChoiceDialog choiceDialog) {
        mMacroEdit = macroEdit;
        mCode = code;
        mChoiceDialog = choiceDialog;
    }

    @Override
    final public void onPreview(int selection) {

    }

    @Override
    final public void onChoose(int selection) {
        mMacroEdit.onChoose(mCode, selection);
        mChoiceDialog.dismiss();
    }
}
