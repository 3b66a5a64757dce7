package net.ixletro.android.tasker;

/**
 * The order must match the label arrays in StrokeFilter, which are indexed by ordinal.
 */
public enum StrokeDirection
{
    Any, Up, Down, Left, Right, UpLeft, UpRight, DownLeft, DownRight
}
