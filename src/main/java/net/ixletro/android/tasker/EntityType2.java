package net.ixletro.android.tasker;

/**
 * The kinds of item an EntityRef names; the first four match EntityType by name.
 */
public enum EntityType2
{
    Profile, Task, Scene, Variable, SceneElement
}
