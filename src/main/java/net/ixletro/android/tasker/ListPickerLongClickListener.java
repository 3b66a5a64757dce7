package net.ixletro.android.tasker;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * A long press on a picker row sends the pick as message 2 and closes the dialog.
 */
final class ListPickerLongClickListener implements AdapterView.OnItemLongClickListener {
    final ListPickerDialog picker;
    final Dialog dialog;

    ListPickerLongClickListener(ListPickerDialog picker, Dialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        ListPickerDialog.sendPicked(picker, dialog, 2, parent, position);
        return true;
    }
}
