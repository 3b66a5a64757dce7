package net.ixletro.android.tasker;

/**
 * Source of a web element's content; WebElement stores the ordinal in parameter 1.
 */
public enum WebMode
{
	Uri, File, Direct
}
