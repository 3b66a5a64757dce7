package net.ixletro.android.tasker;

/**
 * Where AnchorMenu.addItem puts a new item: before or after those already there.
 */
public enum MenuPosition {
	Top, Bottom
}
