package net.ixletro.android.tasker;

/**
 * Lifecycle steps of the activity hosting a map element, passed on to its map view.
 */
public enum MapActivityOp {
	Create, Resume, Pause, SaveInstanceState, Destroy
}
