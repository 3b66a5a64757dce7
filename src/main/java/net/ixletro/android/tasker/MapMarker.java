/*
 * Holds one marker's data and, while it is shown, the Marker that GoogleMap returned for it.
 * addToMap builds MarkerOptions from the position, label and icon, and removeFromMap drops that
 * Marker again, so isOnMap tells the two states apart. The static helpers work on raw lists whose
 * items are cast to MapMarker, and they look up markers by their coordinate string or by their
 * label.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * A map element's marker: position, label, optional icon and a click radius in metres with its
 * colour. It is on the map only between addToMap and removeFromMap.
 */
public final class MapMarker {
	private final LatLng position;
	private String label = null;
	private Bitmap icon = null;
	private float radius = 0;
	private int color = 0;
	/**
	 * Non-null only between addToMap and removeFromMap; isOnMap relies on this.
	 */
	private Marker marker = null;

	public MapMarker(LatLng position) {
		this.position = position;
	}

	public final LatLng getPosition() { return position; }
	public final String getLabel() { return label; }
	public final void setLabel(String label) { this.label = label; }
	public final void setIcon(Bitmap icon) { this.icon = icon; }
	public final float getRadius() { return radius; }
	public final void setRadius(float radius) { this.radius = radius; }
	public final void setColor(int color) { this.color = color; }
	public final boolean isOnMap() { return marker != null; }

	public final void addToMap(GoogleMap map) {
		// A marker with no label gets a null title; radius and colour play no part in what is
		// drawn here.
		MarkerOptions options = new MarkerOptions().position(position).title(label);
		if (icon != null)
			options.icon(BitmapDescriptorFactory.fromBitmap(icon));
		marker = map.addMarker(options);
	}

	/**
	 * Calling this a second time does nothing, because marker is already null.
	 */
	public final void removeFromMap() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	// clear also empties the list, for markers that are dropped rather than detached
	public static void removeAllFromMap(List markers, boolean clear) {
		// Markers are detached in list order, and the list keeps them unless clear is set.
		for (int i = 0; i < markers.size(); i++)
			((MapMarker) markers.get(i)).removeFromMap();
		if (clear)
			markers.clear();
	}

	/**
	 * Coordinates are compared as the strings that LocationTask.latLngToString gives, so only
	 * positions with the same text form match. A null list gives false.
	 */
	public static boolean hasCoord(List markers, String coord) {
		if (markers != null)
			for (int i = 0; i < markers.size(); i++)
				if (LocationTask.latLngToString(((MapMarker) markers.get(i)).position).equals(coord))
					return true;
		return false;
	}

	/**
	 * Returns the first exact match. A null label or a null list gives -1, and markers with no
	 * label never match.
	 */
	public static int indexOfLabel(List markers, String label) {
		if (markers != null)
			for (int i = 0; i < markers.size(); i++)
				if (label != null && label.equals(((MapMarker) markers.get(i)).label))
					return i;
		return -1;
	}

	// label is a match pattern here, so one pattern may count several markers
	public static int countMatching(List markers, String label) {
		int count = 0;
		for (int i = 0; i < markers.size(); i++) {
			String markerLabel = ((MapMarker) markers.get(i)).label;
			// Markers with no label are skipped before the pattern is tried.
			if (markerLabel != null && StringMatcher.matches(label, markerLabel))
				count++;
		}
		return count;
	}

	/**
	 * Only the first marker with that label decides visibility; a later marker with the same label
	 * is not looked at.
	 */
	public static boolean isVisible(List markers, String label) {
		int index = indexOfLabel(markers, label);
		return index != -1 && ((MapMarker) markers.get(index)).isOnMap();
	}
}
