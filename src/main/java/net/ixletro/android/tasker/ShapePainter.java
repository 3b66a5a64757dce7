/*
 * Paints an oval shape element, passing its fill string up to ShapeModel.
 */
package net.ixletro.android.tasker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Shape of an oval element.
 */
public final class ShapePainter extends ShapeModel
{
	public ShapePainter(String fill)
	{
		super(fill);
	}

	@Override
	protected void drawShape(Canvas canvas, RectF bounds, float corner, Paint paint)
	{
		// The oval touches all four edges of bounds, so square bounds give a circle.
		canvas.drawOval(bounds, paint);
	}
}
