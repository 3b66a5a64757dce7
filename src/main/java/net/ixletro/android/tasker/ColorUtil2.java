package net.ixletro.android.tasker;

import android.graphics.Color;

/**
 * Colours as the user writes them: #RRGGBB or #AARRGGBB.
 */
public final class ColorUtil2
{
	/**
	 * A colour that does not parse is logged and gives transparent.
	 */
	public static int parseColor(String colour)
	{
		try
		{
			return Color.parseColor(colour.trim());
		}
		catch (Exception e)
		{
			TaskerLog.logWarn("ColorUtil2", "bad colour: " + colour);
			return Color.TRANSPARENT;
		}
	}

	public static boolean isValidColour(String colour)
	{
		try
		{
			Color.parseColor(colour.trim());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String toColorString(int colour)
	{
		return String.format("#%08X", colour);
	}
}
