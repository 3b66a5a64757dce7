/*
 * Accepts only files that StreamCrypt reports as encrypted, the exact complement of
 * VisibleFileFilter.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

final class HiddenFileFilter implements FileFilter
{
	final ExecuteService service;
	HiddenFileFilter (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final boolean accept(File file) { return StreamCrypt.isEncryptedFile(file);	 }
}
