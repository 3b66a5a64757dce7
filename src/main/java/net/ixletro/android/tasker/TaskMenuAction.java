package net.ixletro.android.tasker;

/**
 * Choices of the menu of a profile's enter or exit task, in popup order.
 */
public enum TaskMenuAction {
    Add, AddEnter, AddExit, MoveToEnter, MoveToExit, Reselect, Name, Unlink
}
