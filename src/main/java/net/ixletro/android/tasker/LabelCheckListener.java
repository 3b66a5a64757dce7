/*
 * Shows the editor's label field while the label box is ticked and hides it when unticked, moving
 * focus into the field only as it appears.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the action's label field while the label box is ticked.
 */
final class LabelCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final ActionEdit edit;

    LabelCheckListener(ActionEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked)
    {
        edit.labelEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked)
            edit.labelEditText.requestFocus();
    }
}
