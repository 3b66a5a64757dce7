package net.ixletro.android.tasker;

/**
 * Screen orientation a scene asks for; PropertiesElement maps each ordinal to the matching
 * ActivityInfo.SCREEN_ORIENTATION_* value.
 */
public enum ModeType {
	Unspecified, Landscape, Portrait, User, Behind, Sensor, NoSensor,
	SensorLandscape, SensorPortrait, ReverseLandscape, ReversePortrait, FullSensor
}
