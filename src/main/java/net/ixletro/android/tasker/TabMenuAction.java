package net.ixletro.android.tasker;

/**
 * Choices of a tab's long-press menu, in popup order.
 */
public enum TabMenuAction {
    SetSort, ClearAll, Import
}
