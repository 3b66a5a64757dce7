package net.ixletro.android.tasker;

/**
 * Display orientation a scene asks for; System follows the device rotation.
 */
public enum ScreenOrientation
{
	System, Portrait, Landscape, ReversePortrait, ReverseLandscape
}
