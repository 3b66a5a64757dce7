package net.ixletro.android.tasker;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

/**
 * Line style of a frame or a shape's border.
 */
public enum FrameStyle
{
	Solid, ShortSquareDots, LongDashes;

	// null for a solid line
	public PathEffect effect(float width)
	{
		float w = Math.max(width, 1f);
		switch (this)
		{
			case ShortSquareDots:
				return new DashPathEffect(new float[] { w, w }, 0);
			case LongDashes:
				return new DashPathEffect(new float[] { w * 4, w * 2 }, 0);
			default:
				return null;
		}
	}
}
