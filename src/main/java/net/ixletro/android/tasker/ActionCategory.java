package net.ixletro.android.tasker;

/**
 * What a plugin extends: a task action, a state condition or an event.
 */
public enum ActionCategory
{
    Action, Condition, Event
}
