package net.ixletro.android.tasker;

/**
 * Map element operations of the scene element map action; the action stores the ordinal.
 */
public enum MapOp {
	ZoomIn, ZoomOut, SetZoom,
	MoveToPoint, MoveToPointAnimated, MoveToMarker, MoveToMarkerAnimated,
	ShowSatellite, HideSatellite, ShowRoads, HideRoads, ShowTraffic, HideTraffic,
	ShowZoomControls, HideZoomControls,
	EnableCompass, DisableCompass, EnableRotationGestures, DisableRotationGestures,
	EnableTiltGestures, DisableTiltGestures, EnableZoomGestures, DisableZoomGestures
}
