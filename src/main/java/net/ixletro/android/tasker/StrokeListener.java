package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Fires an element's Stroke event when a touch ends with a stroke that its StrokeFilter accepts.
 * With a click handler on the view the touch is left to it unless a stroke fires.
 */
final class StrokeListener implements View.OnTouchListener
{
	final SceneElementBase element;
	final boolean hasClick;
	final FilterRegistry filters;
	final ElementCallback callback;
	private float startX, startY;

	StrokeListener(SceneElementBase element, boolean hasClick, FilterRegistry filters, ElementCallback callback)
	{
		this.element = element;
		this.hasClick = hasClick;
		this.filters = filters;
		this.callback = callback;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// screen y grows downwards, a stroke's y upwards
				float dx = ev.getX() - startX;
				float dy = startY - ev.getY();
				int length = StrokeFilter.getLength(dx, dy);
				EventFilter f = filters.getFilter(EventType.Stroke);
				if (length > 0 && (f == null || ((StrokeFilter) f).matchesStroke(dx, dy)))
				{
					element.fireSimpleEvent(callback, EventType.Stroke,
							new NameValuePair("%stroke_len", length),
							new NameValuePair("%stroke_dir", StrokeFilter.getDirection(dx, dy).toString()));
					return true;
				}
				break;
			default:
				break;
		}
		return !hasClick;
	}
}
