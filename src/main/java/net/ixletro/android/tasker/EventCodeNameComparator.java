/*
 * Sorts boxed event codes alphabetically by their display names, ignoring case; codes with equal
 * names compare as equal.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class EventCodeNameComparator implements Comparator {
	@Override
	public int compare(Object code1, Object code2) {
		int _code1 = (Integer) code1;
		int _code2 = (Integer) code2;
		return EventSpecs.getDisplayName(_code1).compareToIgnoreCase(EventSpecs.getDisplayName(_code2));
	}
}
