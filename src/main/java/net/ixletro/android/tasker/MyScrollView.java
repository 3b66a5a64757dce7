package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * Scroll view of the editors. With the nesting workaround on, a touch that lands on a list inside
 * it is left to the list, so the list scrolls instead of the page.
 */
public class MyScrollView extends ScrollView
{
	private boolean nestingWorkaround;

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setNestingWorkaround(boolean on)
	{
		nestingWorkaround = on;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (nestingWorkaround && listAt(this, (int) ev.getRawX(), (int) ev.getRawY()))
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	private static boolean listAt(ViewGroup group, int x, int y)
	{
		Rect r = new Rect();
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE || !child.getGlobalVisibleRect(r) || !r.contains(x, y))
				continue;
			if (child instanceof AbsListView)
				return true;
			if (child instanceof ViewGroup && listAt((ViewGroup) child, x, y))
				return true;
		}
		return false;
	}
}
