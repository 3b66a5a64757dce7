package net.ixletro.android.tasker;

/**
 * Told by a ListAdapter which item, by index, was clicked and on which part.
 */
public interface ItemClickListener {
	void onItemClick(int index, ItemKind item);
}
