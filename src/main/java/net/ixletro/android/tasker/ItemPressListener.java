/*
 * Callback for a press on an item at a position and sub-position.
 */
package net.ixletro.android.tasker;

import android.view.View;

public interface ItemPressListener {
    void onItemPress(View view, int position, int subPosition, boolean select);
}
