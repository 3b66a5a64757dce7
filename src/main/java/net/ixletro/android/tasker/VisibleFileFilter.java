/*
 * Accepts only files that StreamCrypt does not report as encrypted, the exact complement of
 * HiddenFileFilter.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

final class VisibleFileFilter implements FileFilter
{
	final ExecuteService service;
	VisibleFileFilter (ExecuteService eservice)
	{ service = eservice; }
	@Override
	public final boolean accept(File file) { return !StreamCrypt.isEncryptedFile(file);	 }
}
