package net.ixletro.android.tasker;

/**
 * Outcome of one run of an action, as shown in the task editor and the run log.
 */
public enum ActionStatus
{
    OK, Err, ErrIgnore, Disabled, Exception
}
