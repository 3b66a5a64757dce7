/*
 * Item-click handler for the variable list: it clears the selection, then, if the activity is
 * unlocked, opens the tapped variable with its value view, its list and its position.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class VariableItemClickListener implements AdapterView.OnItemClickListener
{
    final Main activity;

    VariableItemClickListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> arg0, final View arg1,
            final int position, final long id)
    {
        activity.selected = null;
        if (!activity.isLocked())
            activity
                    .openVariable(
                            (ListItem) activity.adapter.getItem(position),
                            arg1.findViewById(R.id.value), (ListView) arg0,
                            position);
    }
}
