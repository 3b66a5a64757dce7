/*
 * Turns a list row click into MacroEditView.onAction, passing the row's id cast to int (not its
 * position) and false as the second argument.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class MacroEditViewItemClickListener implements AdapterView.OnItemClickListener {
    private final MacroEditView mMacroEditView;

    MacroEditViewItemClickListener(MacroEditView macroEditView) {
        mMacroEditView = macroEditView;
    }

    @Override
    final public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        mMacroEditView.onAction((int) id, false);
    }
}
