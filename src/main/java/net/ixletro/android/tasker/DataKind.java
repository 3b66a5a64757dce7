package net.ixletro.android.tasker;

/**
 * The two copies of the stored data: the one that runs and the one the screens edit.
 */
public enum DataKind {
    Active, Passive
}
