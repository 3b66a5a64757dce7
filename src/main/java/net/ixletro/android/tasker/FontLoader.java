package net.ixletro.android.tasker;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Loads a typeface from the app's assets or, with no asset manager, from a file.
 */
public final class FontLoader
{
	/**
	 * Null, after a log line, when the font can't be loaded.
	 */
	public static Typeface load(AssetManager assets, String path)
	{
		try
		{
			return assets == null ? Typeface.createFromFile(path) : Typeface.createFromAsset(assets, path);
		}
		catch (Exception e)
		{
			TaskerLog.logWarn("FontLoader", "can't load font " + path + ": " + e.getMessage());
			return null;
		}
	}
}
