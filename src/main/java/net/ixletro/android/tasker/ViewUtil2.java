/*
 * Sets a view's background drawable through one static call.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers.
 */
public final class ViewUtil2
{
	public static void setBackground(View v, Drawable d)
	{
		v.setBackground(d);
	}
}
