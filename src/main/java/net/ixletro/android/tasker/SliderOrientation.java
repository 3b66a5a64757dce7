package net.ixletro.android.tasker;

/**
 * Direction of a slider element; SliderElement stores the ordinal in parameter 1.
 */
public enum SliderOrientation
{
	Horizontal, Vertical
}
