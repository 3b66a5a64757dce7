/*
 * Pairs each of two Spinner setters with a check that callers must pass first, since on older
 * devices the setter method is absent.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Spinner;

/**
 * Spinner.setDropDownWidth and setPopupBackgroundDrawable exist from API 16.
 */
public final class SpinnerCompat {

	public static boolean canSetDropDownWidth() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static void setDropDownWidth(Spinner spinner, int width) {
		// Width is in pixels, or a layout constant such as MATCH_PARENT.
		spinner.setDropDownWidth(width);
	}

	public static boolean canSetPopupBackground() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static void setPopupBackground(Spinner spinner, Drawable background) {
		spinner.setPopupBackgroundDrawable(background);
	}
}
