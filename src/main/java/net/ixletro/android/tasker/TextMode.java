package net.ixletro.android.tasker;

/**
 * How a text element shows its text; TextElement stores the ordinal in parameter 8.
 */
public enum TextMode
{
	PlainText, PlainTextLinked, HTML
}
