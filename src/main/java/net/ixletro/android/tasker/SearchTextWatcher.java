/*
 * Live search filter: after each edit, the whole current text becomes the adapter's filter text
 * and the filter is applied again.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher
{
    final Main activity;

    SearchTextWatcher(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(final Editable editable)
    {
        activity.adapter.setFilterText(editable.toString());
        activity.adapter.applyFilter();
    }

    /**
     * The before-change and during-change callbacks are left empty, because the filter needs only
     * the final text.
     */
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after)
    {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before,
            final int count)
    {
    }
}
