package net.ixletro.android.tasker;

/**
 * How HTMLView shows a page; Inform shows a help page to read.
 */
public enum HtmlMode
{
	Inform
}
