package net.ixletro.android.tasker;

/**
 * Alignment of a text element's text; BaseTextElement stores the ordinal in parameter 6.
 */
public enum TextGravity
{
	Left, Centre, Right
}
