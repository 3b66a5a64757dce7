/*
 * Adapts the service's file-name matching to java.io.FilenameFilter, with the case, whole-word and
 * pattern settings fixed at construction.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FilenameFilter;

final class FileNameMatcher implements FilenameFilter
{
	final ExecuteService service;
	final boolean caseSensitive, wholeWord;
	final String pattern;

	FileNameMatcher (ExecuteService eservice, boolean eCaseSensitive, boolean eWholeWord, String ePattern)
	{
		service = eservice;
		caseSensitive = eCaseSensitive;
		wholeWord = eWholeWord;
		pattern = ePattern;
	}

	@Override
	public final boolean accept(File file, String name)
	{
		// Only the bare name is tested; the directory argument is ignored.
		return service.matchesFileFilter(name, caseSensitive, wholeWord, pattern);
	}
}
