package net.ixletro.android.tasker;

/**
 * What a Java reference may resolve to: an object, a class, or either.
 */
public enum RefMode
{
    Obj, Cls, Both
}
