package net.ixletro.android.tasker;

/**
 * Choices of a profile's long-press menu, in popup order.
 */
public enum ProfileMenuAction {
    Name, Add, Delete, Clone
}
