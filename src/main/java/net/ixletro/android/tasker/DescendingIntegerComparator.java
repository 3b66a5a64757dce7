/*
 * Orders Integers from largest to smallest by comparing the second argument against the first, so
 * 5 sorts before 2.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class DescendingIntegerComparator implements Comparator
{
	final ExecuteService service;
	DescendingIntegerComparator (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final int compare (Object a, Object b) { return ((Integer) b).compareTo((Integer)a); }
}
