package net.ixletro.android.tasker;

/**
 * The part of a list item that was clicked.
 */
public enum ItemKind {
	Icon, Label
}
