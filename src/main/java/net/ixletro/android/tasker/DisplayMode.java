package net.ixletro.android.tasker;

/**
 * What a list adapter shows its items for: the item list builder of the element editor, a scene
 * being edited, or a scene shown live.
 */
public enum DisplayMode {
	Build, DisplayEdit, DisplayLive
}
