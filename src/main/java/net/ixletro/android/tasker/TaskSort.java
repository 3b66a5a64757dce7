package net.ixletro.android.tasker;

/**
 * Orders of a project's task list: the user's own order or by name.
 */
public enum TaskSort {
    User, Alpha
}
