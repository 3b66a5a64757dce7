package net.ixletro.android.tasker;

/**
 * Tasker test properties (availability of codes, counts and variables), in the order of TaskerTests' name list.
 */
public enum AvailabilityKind {
    ActionAvailable, EventAvailable, StateAvailable, GlobalVars, LocalVars, Tasks, Profiles, Scenes
}
