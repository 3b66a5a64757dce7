/*
 * Adapts MacroEditCallbacksApi to MacroEdit: refresh maps to refresh, close to finish and toggle
 * to updateState.
 */
package net.ixletro.android.tasker;

final class MacroEditCallbacks implements MacroEditCallbacksApi {
    private final MacroEdit mMacroEdit;

    MacroEditCallbacks(MacroEdit macroEdit) {
        mMacroEdit = macroEdit;
    }

    @Override
    final public void onRefresh() {
        mMacroEdit.refresh();
    }

    @Override
    final public void onClose() {
        mMacroEdit.finish();
    }

    @Override
    final public void onToggle() {
        mMacroEdit.updateState();
    }
}
