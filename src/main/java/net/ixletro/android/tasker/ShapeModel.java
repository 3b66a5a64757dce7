/*
 * Turns a shape's stored settings into a bitmap. render expands the colour variables and builds a
 * paint with a solid fill, which a gradient type replaces with a shader. It then clamps the corner
 * to the size and calls the subclass's drawShape once to fill. When a border width and a third
 * colour are set, it calls drawShape once more to stroke. Subclasses supply the drawing and may
 * give a border width and style, which default to 0 and solid here.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

/**
 * What a shape element draws: a fill colour, or a gradient to a second colour, rounded corners
 * and a border in a third colour. Colours may be variables, expanded when drawn.
 */
public abstract class ShapeModel
{
	private ShapeType shapeType = ShapeType.None;
	private String fillColor;
	private String secondColor = "";
	private String thirdColor = "";
	private int percent = 0;

	public ShapeModel(String fill)
	{
		fillColor = fill;
	}

	public static String[] getShapeTypeNames(Resources res)
	{
		ShapeType[] ts = ShapeType.values();
		String[] names = new String[ts.length];
		for (int i = 0; i < ts.length; i++)
			names[i] = ts[i].toString();
		return names;
	}

	// the largest corner that a shape of that size can take
	public static int getMaxCorner(int width, int height)
	{
		// This is a radius of half the shorter side: 200 by 100 gives 50.
		return Math.min(width, height) / 2;
	}

	public final ShapeType getShapeType() { return shapeType; }
	public final void setShapeType(ShapeType t) { shapeType = t; }
	public final String getFillColor() { return fillColor; }
	public final void setFillColor(String c) { fillColor = c; }
	public final String getSecondColor() { return secondColor; }
	public final void setSecondColor(String c) { secondColor = c; }
	public final String getThirdColor() { return thirdColor; }
	public final void setThirdColor(String c) { thirdColor = c; }
	// the corner radius
	public final int getPercent() { return percent; }
	public final void setPercent(int p) { percent = p; }

	public int getBorderWidth() { return 0; }

	protected FrameStyle getBorderStyle() { return FrameStyle.Solid; }

	protected abstract void drawShape(Canvas canvas, RectF bounds, float corner, Paint paint);

	/**
	 * Null when the size is not positive.
	 */
	public final Bitmap render(Context c, int width, int height, Bundle vars)
	{
		if (width <= 0 || height <= 0)
			return null;
		// Pixels start transparent, so areas the shape leaves uncovered, such as rounded corners,
		// stay see-through.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		int fill = colour(c, fillColor, vars);
		int second = colour(c, secondColor, vars);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fill);
		switch (shapeType)
		{
			case TopBottom:
				paint.setShader(new LinearGradient(0, 0, 0, height, fill, second, Shader.TileMode.CLAMP));
				break;
			case LeftRight:
				paint.setShader(new LinearGradient(0, 0, width, 0, fill, second, Shader.TileMode.CLAMP));
				break;
			case Radial:
				// The gradient is centred and reaches half the longer side: 200 by 100 gives
				// centre 100, 50 and radius 100.
				paint.setShader(new RadialGradient(width / 2f, height / 2f, Math.max(width, height) / 2f, fill, second, Shader.TileMode.CLAMP));
				break;
			default:
				break;
		}
		// A corner of 80 on a 200 by 100 shape is cut to 50.
		float corner = Math.min(percent, getMaxCorner(width, height));
		float border = getBorderWidth();
		// The rectangle is inset by half the border so a stroke centred on its edge stays inside
		// the bitmap: a border of 4 on 200 by 100 gives 2, 2 to 198, 98.
		drawShape(canvas, new RectF(border / 2, border / 2, width - border / 2, height - border / 2), corner, paint);
		// The third colour starts empty, so no border is drawn until one is set.
		if (border > 0 && thirdColor.length() > 0)
		{
			Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
			bp.setStyle(Paint.Style.STROKE);
			bp.setStrokeWidth(border);
			bp.setColor(colour(c, thirdColor, vars));
			bp.setPathEffect(getBorderStyle().effect(border));
			drawShape(canvas, new RectF(border / 2, border / 2, width - border / 2, height - border / 2), corner, bp);
		}
		return b;
	}

	private static int colour(Context c, String spec, Bundle vars)
	{
		return ColorUtil2.parseColor(SceneElementBase.expandArg(c, spec, "#00000000", vars));
	}
}
