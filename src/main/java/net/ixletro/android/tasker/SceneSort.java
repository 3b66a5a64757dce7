package net.ixletro.android.tasker;

/**
 * Orders of a project's scene list: the user's own order or by name.
 */
public enum SceneSort {
    User, Alpha
}
