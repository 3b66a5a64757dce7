package net.ixletro.android.tasker;

/**
 * How new text joins a text element's existing text.
 */
public enum TextUpdateMode
{
	ReplaceExisting, Append, Prepend
}
