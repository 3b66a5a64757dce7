/*
 * Stand-in for the unavailable Google Maps API (com.google.android.gms.maps), which no registry
 * serves: a camera move made by CameraUpdateFactory; a null target keeps the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	private final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(position.target != null ? position.target : current.target, position.zoom);
	}
}
