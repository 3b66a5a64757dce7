package net.ixletro.android.tasker;

/**
 * Layout orientation of a scene; elements keep one geometry per constant, stored by ordinal.
 */
public enum Orientation
{
	Port, Land
}
