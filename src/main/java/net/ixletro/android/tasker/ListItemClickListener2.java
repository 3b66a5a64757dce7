/*
 * Callback for a click on a list row, given its position and id.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

public interface ListItemClickListener2 {
    public void onListItemClick(ListView parent, int position, int id);
}
