/*
 * Orders Strings in reverse alphabetical order ignoring case, by comparing the second argument
 * against the first.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class ReverseCaseInsensitiveComparator implements Comparator
{
	final ExecuteService service;
	ReverseCaseInsensitiveComparator (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final int compare (Object a, Object b) { return ((String)b).compareToIgnoreCase((String) a); }
}
