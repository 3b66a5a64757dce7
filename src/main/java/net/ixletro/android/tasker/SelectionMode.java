package net.ixletro.android.tasker;

/**
 * How many items of a list element may be selected at once; stored by ordinal.
 */
public enum SelectionMode {
	None, Single, Multiple
}
