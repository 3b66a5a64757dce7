/*
 * Callback for a touch on a list row, with the touch coordinates.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

public interface ListItemTouchListener {
    public void onListItemTouch(ListView parent, int position, int id, float x, float y, boolean select);
}
