/*
 * Wraps a PopupMenu so that the caller gets one callback when the menu closes, whatever the
 * outcome. A click records the item id and clears the cancelled flag before dismissing. The
 * dismissal then hands this object to the listener, which reads isCancelled, getChoice or
 * getValues.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A menu of choices shown at a view; its listener learns on close whether and what was picked.
 */
public final class AnchoredPopup implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    private final Context context;
    private final PopupMenu menu;
    private ChoiceListener listener;
    /**
     * Starts true and only a click sets it false, so closing without a pick reads as cancelled
     * with choice -1.
     */
    private boolean cancelled = true;
    private int choice = -1;

    public AnchoredPopup(Context context, View anchor) {
        this.context = context;
        menu = new PopupMenu(context, anchor);
        menu.setOnMenuItemClickListener(this);
        menu.setOnDismissListener(this);
    }

    public final AnchoredPopup addItem(int choiceId, int textId) {
        return addItem(choiceId, ResourceUtil.getString(context, textId));
    }

    public final AnchoredPopup addItem(int choiceId, String text) {
        // The order value is the current item count, so items show in the order they were added.
        menu.getMenu().add(Menu.NONE, choiceId, menu.getMenu().size(), text);
        return this;
    }

    public final AnchoredPopup setListener(ChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() {
        menu.show();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final int getChoice() {
        return choice;
    }

    // the picked item's id as the popup's one value; none when cancelled
    public final int[] getValues() {
        return cancelled ? new int[0] : new int[] { choice };
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        choice = item.getItemId();
        cancelled = false;
        menu.dismiss();
        return true;
    }

    @Override
    public final void onDismiss(PopupMenu popupMenu) {
        if (listener != null)
            listener.onChoice(this);
        // The listener is dropped after it is told, so a later dismiss reports nothing more.
        listener = null;
    }
}
