package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Base of the app's activities, with the view helpers that scenes use.
 */
public class MyActivity extends Activity
{
	/**
	 * Takes the view out of its parent; with clear set a view group also loses its children.
	 */
	public static void releaseView(View v, boolean clear)
	{
		if (v == null)
			return;
		ViewParent p = v.getParent();
		if (p instanceof ViewGroup)
			((ViewGroup) p).removeView(v);
		if (clear && v instanceof ViewGroup)
			((ViewGroup) v).removeAllViews();
	}

	// the group and every view in it
	public static void setViewsEnabled(ViewGroup group, boolean enabled)
	{
		group.setEnabled(enabled);
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				setViewsEnabled((ViewGroup) child, enabled);
			else
				child.setEnabled(enabled);
		}
	}
}
