/*
 * Lets a scene's button element show an optional bitmap icon beside or above its text. The icon
 * and its position live in two fields, and each setter reapplies both through placeIcon, so they
 * can be set in either order. The static helpers map a TextGravity to Android gravity flags, list
 * the TextGravity names and swap left for right.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button of a scene's button element: text with an optional icon left of, above or right of it.
 */
public class MyButton extends Button
{
	private TextGravity bitmapPos = TextGravity.Centre;
	private Drawable icon = null;

	public MyButton(Context c)
	{
		super(c);
	}

	/**
	 * Left and Right also centre the text vertically; Centre, and any other value, centres it both
	 * ways.
	 */
	public static int toGravity(TextGravity g)
	{
		switch (g)
		{
			case Left:
				return Gravity.LEFT | Gravity.CENTER_VERTICAL;
			case Right:
				return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			default:
				return Gravity.CENTER;
		}
	}

	public static String[] getGravityNames(Resources res)
	{
		TextGravity[] gs = TextGravity.values();
		String[] names = new String[gs.length];
		for (int i = 0; i < gs.length; i++)
			names[i] = gs[i].toString();
		return names;
	}

	// the other side, so an icon stands opposite its text
	public static TextGravity mirrorPos(TextGravity g)
	{
		return g == TextGravity.Left ? TextGravity.Right : g == TextGravity.Right ? TextGravity.Left : g;
	}

	public final void setBitmapPos(TextGravity pos)
	{
		bitmapPos = pos;
		placeIcon();
	}

	public final void setIcon(Bitmap b)
	{
		icon = b == null ? null : new BitmapDrawable(getResources(), b);
		placeIcon();
	}

	private void placeIcon()
	{
		// Centre puts the icon above the text rather than behind it; a null icon clears all three
		// sides.
		Drawable left = bitmapPos == TextGravity.Left ? icon : null;
		Drawable top = bitmapPos == TextGravity.Centre ? icon : null;
		Drawable right = bitmapPos == TextGravity.Right ? icon : null;
		setCompoundDrawablesWithIntrinsicBounds(left, top, right, null);
	}
}
