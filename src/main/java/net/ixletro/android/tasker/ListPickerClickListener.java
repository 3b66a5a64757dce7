package net.ixletro.android.tasker;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a picker row sends the pick as message 1 and closes the dialog.
 */
final class ListPickerClickListener implements AdapterView.OnItemClickListener {
    final ListPickerDialog picker;
    final Dialog dialog;

    ListPickerClickListener(ListPickerDialog picker, Dialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ListPickerDialog.sendPicked(picker, dialog, 1, parent, position);
    }
}
