package net.ixletro.android.tasker;

import android.widget.ImageView;

/**
 * Image view helpers.
 */
public final class ImageViewUtil
{
	// 0 to 100 percent opaque
	public static void setOpacity(ImageView v, int percent)
	{
		v.setImageAlpha(percent * 255 / 100);
	}
}
