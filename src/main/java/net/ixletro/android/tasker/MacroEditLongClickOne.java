/*
 * Long-press handler that opens MacroEdit's MENU_ACTION app menu when isLongClickAllowed is true.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class MacroEditLongClickOne implements View.OnLongClickListener {
    private final MacroEdit mMacroEdit;

    MacroEditLongClickOne(MacroEdit macroEdit) {
        mMacroEdit = macroEdit;
    }

    @Override
    final public boolean onLongClick(View view) {
        if (mMacroEdit.isLongClickAllowed()) {
            mMacroEdit.showAppMenu(MacroEdit.MENU_ACTION);
        }
        // Consumes the long press even when the menu is not shown.
        return true;
    }
}
