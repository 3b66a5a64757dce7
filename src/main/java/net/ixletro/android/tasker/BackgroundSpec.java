package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;

/**
 * Shape of a rectangle element or of an element's background: a rounded rectangle whose value is
 * its border width and whose mode is its border's FrameStyle.
 */
public final class BackgroundSpec extends ShapeModel
{
	private int value = 0;
	private int mode = 0;

	public BackgroundSpec(String fill)
	{
		super(fill);
	}

	public static String[] getModeNames(Resources res)
	{
		FrameStyle[] fs = FrameStyle.values();
		String[] names = new String[fs.length];
		for (int i = 0; i < fs.length; i++)
			names[i] = fs[i].toString();
		return names;
	}

	public final int getValue() { return value; }
	public final void setValue(int v) { value = v; }
	public final int getMode() { return mode; }
	public final void setMode(int m) { mode = m; }

	@Override
	public final int getBorderWidth() { return value; }

	@Override
	protected FrameStyle getBorderStyle() { return FrameStyle.values()[mode]; }

	@Override
	protected void drawShape(Canvas canvas, RectF bounds, float corner, Paint paint)
	{
		canvas.drawRoundRect(bounds, corner, corner, paint);
	}

	/**
	 * The key names the drawing in the log when it fails.
	 */
	public final Bitmap getBitmap(Context c, int width, int height, Bundle vars, String key)
	{
		Bitmap b = render(c, width, height, vars);
		if (b == null)
			TaskerLog.logWarn("BackgroundSpec", key + ": no bitmap at " + width + "x" + height);
		return b;
	}
}
