package net.ixletro.android.tasker;

/**
 * Theme of a scene shown as an activity; PropertiesElement.getThemeRes maps each ordinal to a
 * style.
 */
public enum ThemeType {
	Default, DarkActionBar, LightActionBar
}
