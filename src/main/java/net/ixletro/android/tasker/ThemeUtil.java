package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The theme chosen in Settings ("theme" preference, an index into the tables below) and lookups
 * of theme attributes: icons, colours.
 */
public final class ThemeUtil {

	private static final int[] BASE_THEMES = {android.R.style.Theme_DeviceDefault, android.R.style.Theme_DeviceDefault_Light};
	private static final int[] DIALOG_THEMES = {android.R.style.Theme_DeviceDefault_Dialog, android.R.style.Theme_DeviceDefault_Light_Dialog};

	private static final String DARK = "_holo_dark";
	private static final String LIGHT = "_holo_light";

	public static final int defaultIndex = 0;

	private static int themeIndex(Context c) {
		int i = FileUtil.getPrefs(c).getInt("theme", defaultIndex);
		return (i >= 0 && i < BASE_THEMES.length) ? i : 0;
	}

	private static boolean isLight(Context c) {
		return themeIndex(c) == 1;
	}

	public static String[] getThemeNames(Context c) {
		String[] names = new String[BASE_THEMES.length];
		for (int i = 0; i < names.length; i++)
			names[i] = c.getResources().getResourceEntryName(BASE_THEMES[i]);
		return names;
	}

	public static int getBaseTheme(Context c) {
		return BASE_THEMES[themeIndex(c)];
	}

	public static int getDialogTheme(Context c) {
		return DIALOG_THEMES[themeIndex(c)];
	}

	// the resource that a theme attribute points at, 0 if the theme has none
	public static int resolveAttr(Context c, int attr) {
		TypedValue tv = new TypedValue();
		return c.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
	}

	public static int getResId(Context c, int attr) {
		return resolveAttr(c, attr);
	}

	public static int getAttrResId(Context c, int attr) {
		return resolveAttr(c, attr);
	}

	public static int resolveIcon(Context c, int attr) {
		return resolveAttr(c, attr);
	}

	public static int getThemeResource(Context c, int attr) {
		return resolveAttr(c, attr);
	}

	public static int getThemedIcon(Context c, int attr) {
		return resolveAttr(c, attr);
	}

	// -1 if the theme has no such attribute
	public static int getAttrResourceId(Context c, int attr) {
		int id = resolveAttr(c, attr);
		return id == 0 ? -1 : id;
	}

	// an attribute resolves through the theme, any other id stays as it is
	public static int resolveResId(Context c, int id) {
		int resId = resolveAttr(c, id);
		return resId == 0 ? id : resId;
	}

	// resource ids of the icon sets are the same in every theme
	public static int getIconRes(int resId) {
		return resId;
	}

	public static int getColour(Context c, int attr) {
		TypedValue tv = new TypedValue();
		if (!c.getTheme().resolveAttribute(attr, tv, true))
			return Color.GRAY;
		if (tv.resourceId != 0)
			return c.getColorStateList(tv.resourceId).getDefaultColor();
		return tv.data;
	}

	public static int getAttrColour(Context c, int attr) {
		return getColour(c, attr);
	}

	public static int getAccentColor(Context c) {
		return getColour(c, android.R.attr.colorAccent);
	}

	public static int getDividerColourRes(Context c) {
		int id = resolveAttr(c, android.R.attr.textColorSecondary);
		return id == 0 ? android.R.color.darker_gray : id;
	}

	public static int selectionBackground(Context c, boolean checked) {
		return checked ? (isLight(c) ? android.R.color.holo_blue_light : android.R.color.holo_blue_dark) : android.R.color.transparent;
	}

	// the drag mode chosen in Settings
	public static int getListLayoutPref(Context c) {
		return FileUtil.getPrefs(c).getInt("dragMode", 1);
	}

	// list names take the text size chosen in Settings
	public static void applyTextPrefs(SharedPreferences prefs, TextView tv) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt("pTs", 17));
	}

	public static void applyTextStyle(SharedPreferences prefs, TextView tv) {
		applyTextPrefs(prefs, tv);
	}

	// the status bar is dark: a light icon's dark variant, where the app has one
	public static String getNotificationIconName(Context c, String name) {
		return variant(c, name, LIGHT, DARK);
	}

	// an icon's variant for the current theme, where the app has one
	public static String resolveIconName(Context c, String name) {
		return isLight(c) ? variant(c, name, DARK, LIGHT) : variant(c, name, LIGHT, DARK);
	}

	private static String variant(Context c, String name, String from, String to) {
		if (!name.endsWith(from))
			return name;
		String other = name.substring(0, name.length() - from.length()) + to;
		return c.getResources().getIdentifier(other, "drawable", c.getPackageName()) != 0 ? other : name;
	}
}
