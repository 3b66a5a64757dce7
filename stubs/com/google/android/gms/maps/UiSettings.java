/*
 * Stand-in for the unavailable Google Maps API (com.google.android.gms.maps), which no registry
 * serves: which map controls and gestures are on; the stand-in draws none of them.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControls = true;
	boolean compass = true;
	boolean rotateGestures = true;
	boolean tiltGestures = true;
	boolean zoomGestures = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}
}
