/*
 * Orders Strings by length, longest first, by swapping the operands, so "abc" comes before "ab";
 * equal lengths compare as 0.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class LengthDescendingComparator implements Comparator
{
	final ExecuteService service;
	LengthDescendingComparator (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final int compare (Object a, Object b) { return new Integer(((String)b).length()).compareTo (new Integer(((String)a).length()));		 }
}
