/*
 * Stand-in for the unavailable Google Maps API (com.google.android.gms.maps), which no registry
 * serves: keeps the camera, map type, traffic flag, markers and listeners that the app sets and
 * reads, and hands taps from MapView to the listeners. It draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final UiSettings uiSettings = new UiSettings();
	final List markers = new ArrayList();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = 1;
	private boolean traffic = false;
	private OnMapClickListener clickListener;
	private OnMapLongClickListener longClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public boolean isTrafficEnabled() {
		return traffic;
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		longClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	// a tap on a marker goes to the marker listener, and unless that consumes it the camera
	// centres on the marker; any other tap goes to the map listener
	void tap(LatLng point, Marker hit, boolean longPress) {
		if (longPress) {
			if (longClickListener != null)
				longClickListener.onMapLongClick(point);
		} else if (hit != null) {
			if (markerClickListener == null || !markerClickListener.onMarkerClick(hit))
				moveCamera(new CameraUpdate(new CameraPosition(hit.getPosition(), camera.zoom)));
		} else if (clickListener != null)
			clickListener.onMapClick(point);
	}
}
