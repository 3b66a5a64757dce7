package net.ixletro.android.tasker;

/**
 * Where an element text action puts its text in a text element's existing text.
 */
public enum ElementMode {
	ReplaceExisting, Append, Prepend
}
