package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Rect;

/**
 * Defaults for scenes: the built-in scenes' names, theme colours of elements, and the default
 * layout of a list item (an icon and a label).
 */
public final class ColorUtil {

	// scenes that the app itself shows (menus, popups, queries)
	private static final String[] BUILTIN_SCENES = {
		"Menu", "Popup", "HTML Popup", "Enter Key", "Variable Query", "Popup Task Buttons"
	};

	// list item geometry in pixels
	private static final int ITEM_SIZE = 96;
	private static final int LABEL_HEIGHT = 40;
	private static final int ROW_WIDTH = 480;

	public static boolean isBuiltin(String name) {
		for (String builtin : BUILTIN_SCENES)
			if (builtin.equals(name))
				return true;
		return false;
	}

	public static boolean isBuiltInName(String name) {
		return isBuiltin(name);
	}

	// an unnamed scene shows as such
	public static String displayName(Context c, String name) {
		return (name == null || name.length() == 0) ? ResourceUtil.getString(c, 966) : name;
	}

	public static String formatName(Context c, String name) {
		return displayName(c, name);
	}

	public static int getBackgroundColor(Context c) {
		return ThemeUtil.getColour(c, android.R.attr.colorButtonNormal);
	}

	public static int getDefaultBackgroundColor(Context c) {
		return ThemeUtil.getColour(c, android.R.attr.colorBackground);
	}

	public static int getDefaultColour(Context c) {
		return ThemeUtil.getColour(c, android.R.attr.colorForeground);
	}

	public static int getHighlightColor(Context c) {
		return ThemeUtil.getAccentColor(c);
	}

	public static int iconGridLayout() {
		return LayoutStyle.IconGrid.ordinal();
	}

	public static int standardLayout() {
		return LayoutStyle.Standard.ordinal();
	}

	// icon over label for a grid, else icon left of label
	public static Scene createDefaultItemLayout(Context c, LayoutStyle style) {
		Scene item = new Scene();
		ImageElement icon = new ImageElement(c);
		icon.setName("Icon");
		TextElement label = new TextElement();
		label.setName("Label");
		icon.setRect(new Rect(0, 0, ITEM_SIZE, ITEM_SIZE));
		if (style == LayoutStyle.IconGrid) {
			label.setRect(new Rect(0, ITEM_SIZE, ITEM_SIZE, ITEM_SIZE + LABEL_HEIGHT));
			item.setWidth(ITEM_SIZE);
			item.setHeight(ITEM_SIZE + LABEL_HEIGHT);
		} else {
			label.setRect(new Rect(ITEM_SIZE, 0, ROW_WIDTH, ITEM_SIZE));
			item.setWidth(ROW_WIDTH);
			item.setHeight(ITEM_SIZE);
		}
		item.addElement(icon);
		item.addElement(label);
		return item;
	}

	public static Scene getDefaultListItem(Context c) {
		return createDefaultItemLayout(c, LayoutStyle.Standard);
	}

	// a scene shown without focus: no element keeps it
	public static void apply(Context c, boolean focusable, Scene scene) {
		if (!focusable)
			for (int i = 0; i < scene.getElementCount(); i++)
				scene.getElementAt(i).setFocus(false, false);
	}
}
