package net.ixletro.android.tasker;

/**
 * What a text element does with text that does not fit; TextElement stores the ordinal in
 * parameter 7.
 */
public enum ScrollMode
{
	None, Scroll, Squash
}
