package net.ixletro.android.tasker;

/**
 * File formats a bitmap is saved in.
 */
public enum BitmapFormat
{
	PNG, JPEG
}
