/*
 * Stand-in for the unavailable Google Maps API (com.google.android.gms.maps), which no registry
 * serves: a plain view holding a GoogleMap from onCreate to onDestroy. It draws no map; a tap or
 * long press is turned into a coordinate by the Web Mercator projection around the camera and
 * handed to the map's listeners, a marker within 24dp of the tap taking the tap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private GoogleMap map;
	private final GestureDetector gestures;

	public MapView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY(), false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				tap(e.getX(), e.getY(), true);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		map = null;
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return map != null && isEnabled() && gestures.onTouchEvent(event);
	}

	private double worldSize() {
		return 256 * Math.pow(2, map.camera.zoom) * getResources().getDisplayMetrics().density;
	}

	private static double[] project(LatLng p, double world) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return new double[] { (p.longitude + 180) / 360 * world,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world };
	}

	private void tap(float x, float y, boolean longPress) {
		if (map == null)
			return;
		double world = worldSize();
		double[] centre = project(map.camera.target, world);
		double wx = centre[0] + x - getWidth() / 2.0;
		double wy = centre[1] + y - getHeight() / 2.0;
		double lng = (wx / world * 360 % 360 + 360) % 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		Marker hit = null;
		double slop = 24 * getResources().getDisplayMetrics().density;
		for (Object o : map.markers) {
			double[] m = project(((Marker) o).getPosition(), world);
			if (Math.hypot(m[0] - wx, m[1] - wy) <= slop) {
				hit = (Marker) o;
				break;
			}
		}
		map.tap(new LatLng(lat, lng), hit, longPress);
	}
}
