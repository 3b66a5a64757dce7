package net.ixletro.android.tasker;

/**
 * Where a dragged list item landed: the delete bin, or a position in the list.
 */
public enum ElementDropType
{
	DropBin, DropList
}
