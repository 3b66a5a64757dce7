/*
 * Per-element registry that maps event types to filters, held in two lists that addFilter keeps
 * index-aligned. Lookups scan the list for the first matching type. Duplicates are kept, so a
 * later filter for an already registered type is never returned. For an unknown type, getFilter
 * logs an error and returns null.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

public final class FilterRegistry {
	final SceneElementBase element;
	private List<EventType> filterTypes;
	private List<EventFilter> filters;

	public FilterRegistry (SceneElementBase element_) {
		element = element_;

		filterTypes = new ArrayList<EventType> ();
		filters = new ArrayList<EventFilter> ();
	}

	private int indexOfType (EventType filterType) {
		int i=0;
		for (EventType et : filterTypes) {
			if (et == filterType)
				return i;
			i++;
		}
		return -1;
	}

	public final void addFilter (EventType filterType, EventFilter filter) {
		filterTypes.add (filterType);
		filters.add (filter);
	}

	public final boolean hasFilter(EventType filterType) {
		return indexOfType (filterType) != -1;
	}

	public final EventFilter getFilter (EventType filterType) {
		final int i = indexOfType (filterType);
		if (i == -1) {
			TaskerLog.logError ("SE", "getFilter: no filter of type " + filterType.toString ());
			return null;
		} 

		return filters.get (i);
	}
}
