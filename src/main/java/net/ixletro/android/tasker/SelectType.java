package net.ixletro.android.tasker;

/**
 * What a file pick returns: a file or a folder.
 */
public enum SelectType
{
	File, Dir
}
