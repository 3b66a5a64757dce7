package net.ixletro.android.tasker;

import java.util.ArrayList;

/**
 * Receives the events of a shown scene's elements: the element's task for the event (-1 for
 * none), any actions the element carries itself, and the event's local variables.
 */
public interface ElementCallback
{
	void dispatch(EventType eventType, int taskId, TaskAction[] actions, ArrayList vars);
}
