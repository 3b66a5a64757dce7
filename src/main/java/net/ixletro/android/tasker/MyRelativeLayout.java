/*
 * Draws an optional rectangle just inside the layout's edge, over its children, with a colour,
 * stroke width and dash style set by callers.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * Relative layout that can draw a frame round its edge, such as the dotted frame round an element
 * in the scene editor.
 */
public class MyRelativeLayout extends RelativeLayout
{
	private boolean frame = false;
	private final Paint paint = new Paint();
	private FrameStyle style = FrameStyle.Solid;

	public MyRelativeLayout(Context c)
	{
		super(c);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		setWillNotDraw(false);
	}

	public final void setFrame(boolean on)
	{
		frame = on;
	}

	public final void setFrameWidth(int width)
	{
		paint.setStrokeWidth(width);
		// The style's path effect depends on the stroke width, so each of the two setters rebuilds
		// it from the other's current value.
		paint.setPathEffect(style.effect(width));
	}

	public final void setFrameStyle(FrameStyle s)
	{
		style = s;
		paint.setPathEffect(s.effect(paint.getStrokeWidth()));
	}

	public final void setFrameColour(int colour)
	{
		paint.setColor(colour);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (frame)
		{
			// The stroke is centred on the rectangle's lines, so insetting by half keeps it
			// inside: width 4 on a 100 by 50 view draws from 2,2 to 98,48.
			float half = paint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
		}
	}
}
