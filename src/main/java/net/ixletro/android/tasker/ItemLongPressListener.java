/*
 * Callback for a long press on an item at a position and sub-position.
 */
package net.ixletro.android.tasker;

import android.view.View;

public interface ItemLongPressListener {
    void onItemLongPress(View view, int position, int subPosition, boolean select);
}
