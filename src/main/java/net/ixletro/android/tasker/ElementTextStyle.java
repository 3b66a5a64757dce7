package net.ixletro.android.tasker;

/**
 * The typeface style that an element text action gives a text element; the ordinal is the
 * matching android.graphics.Typeface style.
 */
public enum ElementTextStyle {
	Normal, Bold, Italic, BoldItalic
}
