package net.ixletro.android.tasker;

/**
 * Map operations as older versions stored them, by ordinal; MapElement.fromLegacyMode converts them
 * to MapOp.
 */
public enum LegacyMapMode {
	ZoomIn, ZoomOut, SetZoom, ShowZoomControls,
	MoveToPoint, MoveToPointAnimated, MoveToMarker, MoveToMarkerAnimated,
	ShowSatellite, HideSatellite, ShowTraffic, HideTraffic
}
