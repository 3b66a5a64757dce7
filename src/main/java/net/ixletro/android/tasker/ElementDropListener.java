package net.ixletro.android.tasker;

/**
 * Told by ContextInfo where a dragged list item was dropped: on the bin, or on a list position.
 */
public interface ElementDropListener
{
	void onElementDropped(ElementDropType type, int index);
}
