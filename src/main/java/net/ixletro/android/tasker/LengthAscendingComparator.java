/*
 * Orders Strings by length, shortest first, so "ab" comes before "abc"; equal lengths compare as
 * 0.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class LengthAscendingComparator implements Comparator
{
	final ExecuteService service;
	LengthAscendingComparator (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final int compare (Object a, Object b) { return new Integer(((String) a).length()).compareTo(new Integer(((String) b).length()));	 }
}
