/*
 * Forwards a grid item long click to the element as an ItemLongClick event, without changing the
 * selection.
 */
package net.ixletro.android.tasker;

final class ListItemLongClickListener implements ItemLongClickListener {
    final ListElement2 element;
    final ElementCallback callback;

    ListItemLongClickListener(ListElement2 elem, ElementCallback host) {
        element = elem;
        callback = host;
    }
    @Override
    public final void onItemLongClick(int index) {
        element.fireItemEvent(callback, EventType.ItemLongClick, index);
    }
}
