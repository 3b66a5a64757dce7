/*
 * Extends the platform seek bar with a vertical mode and a value label. In vertical mode the sizes
 * are swapped before the superclass sees them, drawing is turned a quarter turn, and touches are
 * converted to progress here, reporting to the listener kept in this class's own field. The label
 * shows progress plus myMin, lifted by half the text size times scale.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar of a slider element: horizontal or vertical, and able to show its value (progress plus
 * the slider's minimum) over the thumb.
 */
public class MySeekBar extends SeekBar
{
	private SliderOrientation orientation = SliderOrientation.Horizontal;
	private double scale = 1.0;
	private int myMin = 0;
	private boolean showValues = false;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept so the vertical touch path can report to the same listener the superclass was given.
	 */
	private OnSeekBarChangeListener listener = null;

	public MySeekBar(Context c)
	{
		super(c);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static String[] getOrientationNames(Resources res)
	{
		SliderOrientation[] os = SliderOrientation.values();
		String[] names = new String[os.length];
		for (int i = 0; i < os.length; i++)
			names[i] = os[i].toString();
		return names;
	}

	private boolean isVertical() { return orientation == SliderOrientation.Vertical; }

	public final void setOrientation(SliderOrientation o)
	{
		orientation = o;
		requestLayout();
	}

	public final void setScale(double s) { scale = s; }

	public final void setMyMin(int min) { myMin = min; }

	public final void setIndicatorTextSize(int size) { textPaint.setTextSize(size); }

	public final void setShowValues(boolean show)
	{
		showValues = show;
		invalidate();
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The superclass lays its track out along the width, so a vertical bar hands it the
		// swapped size.
		if (isVertical())
			super.onSizeChanged(h, w, oldh, oldw);
		else
			super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected synchronized void onMeasure(int widthSpec, int heightSpec)
	{
		if (isVertical())
		{
			// Measured with the specs swapped and the result swapped back, so a bar that lies 300
			// by 40 stands 40 by 300.
			super.onMeasure(heightSpec, widthSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
		else
			super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if (isVertical())
		{
			// the bar drawn sideways, minimum at the bottom
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		}
		super.onDraw(canvas);
		if (showValues)
		{
			int length = isVertical() ? getHeight() : getWidth();
			// With no padding, a length of 200 and progress 25 of 100 put the label at x 50; the
			// max of 1 avoids dividing by zero when getMax is 0.
			float x = getPaddingLeft() + (length - getPaddingLeft() - getPaddingRight()) * (float) getProgress() / Math.max(1, getMax());
			float y = (isVertical() ? getWidth() : getHeight()) / 2f - (float) (textPaint.getTextSize() * scale / 2);
			// The baseline stays at least one text height down, so the label is not cut off at the
			// top.
			canvas.drawText(String.valueOf(getProgress() + myMin), x, Math.max(y, textPaint.getTextSize()), textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!isVertical())
			return super.onTouchEvent(ev);
		if (!isEnabled())
			return false;
		// The top is the maximum: with max 100 and height 200, a touch at y 50 gives 100 - 25 =
		// 75, and touches outside the bar are clamped to 0..max.
		int progress = getMax() - (int) (getMax() * ev.getY() / Math.max(1, getHeight()));
		progress = Math.max(0, Math.min(getMax(), progress));
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (listener != null)
					listener.onStartTrackingTouch(this);
				// fall through
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				setProgress(progress);
				if (listener != null)
					listener.onProgressChanged(this, progress, true);
				if (ev.getAction() == MotionEvent.ACTION_UP && listener != null)
					listener.onStopTrackingTouch(this);
				invalidate();
				return true;
			default:
				return false;
		}
	}
}
