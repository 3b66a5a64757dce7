package net.ixletro.android.tasker;

/**
 * Told by a ListAdapter which item, by index, was long-clicked.
 */
public interface ItemLongClickListener {
	void onItemLongClick(int index);
}
