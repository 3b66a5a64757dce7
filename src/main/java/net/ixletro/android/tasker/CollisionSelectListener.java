/*
 * Keeps the dialog's argument bundle in step with the collision spinner by storing the chosen
 * position under key "c", which onCreateDialog reads back when it rebuilds the views.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class CollisionSelectListener implements AdapterView.OnItemSelectedListener {
    final TaskPropertiesDialog dialog;

    CollisionSelectListener(TaskPropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        dialog.getArguments().putInt("c", position);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
