/*
 * Orders Strings alphabetically ignoring case; a non-String argument makes the cast throw
 * ClassCastException.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator
{
	final ExecuteService service;
	CaseInsensitiveComparator (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final int compare (Object a, Object b) { return ((String)a).compareToIgnoreCase((String) b); }
}
