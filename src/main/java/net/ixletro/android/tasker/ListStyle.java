package net.ixletro.android.tasker;

/**
 * How an action's list builder shows its rows; Standard is the plain list.
 */
public enum ListStyle
{
	Standard
}
