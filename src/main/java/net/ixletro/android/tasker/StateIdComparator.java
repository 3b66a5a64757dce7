package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders state ids by state name, ignoring case; both must be Integer.
 */
final class StateIdComparator implements Comparator {
	@Override
	public int compare(Object id1, Object id2) {
		return StateRegistry.getStateNameById((Integer) id1).compareToIgnoreCase(StateRegistry.getStateNameById((Integer) id2));
	}
}
