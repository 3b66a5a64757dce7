package net.ixletro.android.tasker;

/**
 * When a slider shows its value; SliderElement stores the ordinal in parameter 5.
 */
public enum ShowValuesMode
{
	Never, Always, WhileChanging
}
