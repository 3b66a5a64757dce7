/*
 * Forwards a grid item click: it toggles selection of that index unless the mode is None, then
 * fires ItemClick to the host.
 */
package net.ixletro.android.tasker;

final class ListItemClickListener implements ItemClickListener {
    final ListElement2 element;
    final ElementCallback callback;

    ListItemClickListener(ListElement2 elem, ElementCallback host) {
        element = elem;
        callback = host;
    }
    @Override
    public final void onItemClick(int index, ItemKind item) {
        if (element.getSelectionMode() != SelectionMode.None)
            element.toggleSelect(index, true);
        element.fireItemEvent(callback, EventType.ItemClick, index);
    }
}
