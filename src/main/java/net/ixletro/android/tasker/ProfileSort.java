package net.ixletro.android.tasker;

/**
 * Orders of a project's profile list: the user's own order, by name, or by id (creation order).
 */
public enum ProfileSort {
    User, Alpha, Id
}
