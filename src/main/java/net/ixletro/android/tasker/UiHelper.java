package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View helpers of the element editor; the others it uses stand in FileUtil.
 */
final class UiHelper
{
	// the text size, in sp, of the view and of every text view below it
	static void setTextSize(View view, float size)
	{
		if (view instanceof TextView)
			((TextView) view).setTextSize(size);
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setTextSize(group.getChildAt(i), size);
		}
	}

	// an icon button's description; withTip also shows it on a long press
	static void setDescription(Context context, View view, int textId, boolean withTip)
	{
		String text = ResourceUtil.getString(context, textId, new Object[0]);
		view.setContentDescription(text);
		if (withTip)
			view.setTooltipText(text);
	}
}
