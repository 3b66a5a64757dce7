package net.ixletro.android.tasker;

/**
 * Kinds of main-screen tab; TabInfo stores the ordinal.
 */
public enum TabType {
    User
}
