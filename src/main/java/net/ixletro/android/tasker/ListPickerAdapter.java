/*
 * Keeps in shown the indexes of the dialog's names that pass the current filter, in name order,
 * and maps each row position through it to an index into the dialog's parallel arrays. filter
 * rebuilds that list and notifies the view, and getView builds each row fresh from the mapped
 * index.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a ListPickerDialog: name, optional icon, colour and subtitle. The item id of a row is
 * its index in the dialog's names, which stays right while a filter hides rows.
 */
final class ListPickerAdapter extends BaseAdapter {
    final ListPickerDialog dialog;
    private final List shown = new ArrayList();

    ListPickerAdapter(ListPickerDialog dialog) {
        this.dialog = dialog;
        // An empty filter matches every name, so every row shows at first.
        filter("");
    }

    // shows only the names that contain the text, ignoring case
    final void filter(String text) {
        shown.clear();
        // Both sides are lowercased, so the filter "AB" matches the name "cab".
        String lower = text.toLowerCase();
        for (int i = 0; i < dialog.names.length; i++)
            if (dialog.names[i].toLowerCase().contains(lower))
                shown.add(i);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return shown.size();
    }

    @Override
    public final Object getItem(int position) {
        return dialog.names[(Integer) shown.get(position)];
    }

    @Override
    public final long getItemId(int position) {
        return (Integer) shown.get(position);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        int index = (Integer) shown.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(10, 15, 10, 15);
        TextView name = new TextView(context);
        name.setText(dialog.names[index]);
        name.setTextSize(18);
        // colors, items and subtitles are each optional, but when present they are read at the
        // name's index, so each must be at least as long as names.
        if (dialog.colors != null)
            name.setTextColor(dialog.colors[index]);
        if (dialog.items != null && dialog.items[index] != null)
            name.setCompoundDrawablesWithIntrinsicBounds(dialog.items[index].toDrawable(context), null, null, null);
        row.addView(name);
        if (dialog.subtitles != null && dialog.subtitles[index] != null) {
            TextView sub = new TextView(context);
            sub.setText(dialog.subtitles[index]);
            row.addView(sub);
        }
        return row;
    }
}
