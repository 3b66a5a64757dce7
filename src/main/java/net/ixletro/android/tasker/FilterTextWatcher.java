/*
 * Feeds the picker's filter field into its list adapter. After every edit, the adapter's filter
 * receives the field's whole current text.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

final class FilterTextWatcher implements TextWatcher {

    final ListPickerDialog dialog;
    final ListPickerAdapter adapter;

    FilterTextWatcher(ListPickerDialog dialog, ListPickerAdapter adapter) {
        this.dialog = dialog;
        this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The full text is passed, not the changed range, so the other two callbacks can stay
        // empty.
        adapter.filter(s.toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
