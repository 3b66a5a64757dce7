package net.ixletro.android.tasker;

/**
 * Actions on a profile's enter (0) or exit (1) task slot.
 */
public enum ProfileAction {
    ProfileAddOfType, ProfileReselect
}
