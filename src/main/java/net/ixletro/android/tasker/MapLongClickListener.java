/*
 * Uses the same radius hit test as a plain tap but reports a MapLongClick event. The event carries
 * the pressed coordinate and the label of the first marker in list order whose radius reaches the
 * point, or a null label.
 */
package net.ixletro.android.tasker;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
    final MapElement owner;
    final ElementCallback handler;

    MapLongClickListener(MapElement owner, ElementCallback handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void onMapLongClick(LatLng point) {
        // first marker whose radius contains the clicked point
        MapMarker nearest = null;
        if (this.owner.markers != null) {
            for (int i = 0; i < this.owner.markers.size(); ++i) {
                MapMarker marker = (MapMarker) this.owner.markers.get(i);
                LatLng position = marker.getPosition();
                float[] distance = new float[1];
                Location.distanceBetween(position.latitude, position.longitude, point.latitude, point.longitude, distance);
                // Compares the metres from distanceBetween with the radius: a 50 m radius matches
                // a press 30 m off, and markers with a radius of 0 or less are never hit.
                if (distance[0] < marker.getRadius()) {
                    nearest = marker;
                    break;
                }
            }
        }

        this.owner.fireSimpleEvent(this.handler, EventType.MapLongClick, new NameValuePair("%coord", LocationTask.latLngToString(point)), new NameValuePair("%label", nearest == null ? null : nearest.getLabel()));
    }
}
