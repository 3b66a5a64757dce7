/*
 * Orders TimedText objects by ascending getDuration; an argument of any other type throws
 * ClassCastException.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class DurationComparator implements Comparator {
	@Override
	public int compare(Object first, Object second) {
		TimedText firstText = (TimedText) first;
		TimedText secondText = (TimedText) second;
		return Integer.valueOf(firstText.getDuration()).compareTo(secondText.getDuration());
	}
}
