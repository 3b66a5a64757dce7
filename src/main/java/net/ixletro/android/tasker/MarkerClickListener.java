/*
 * Reports a tap on a marker icon as the same MapClick event a bare-map tap raises, using the
 * marker's position and title.
 */
package net.ixletro.android.tasker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapElement owner;
    final ElementCallback handler;

    MarkerClickListener(MapElement owner, ElementCallback handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        this.owner.fireSimpleEvent(this.handler, EventType.MapClick, new NameValuePair("%coord", LocationTask.latLngToString(marker.getPosition())), new NameValuePair("%label", marker.getTitle()));
        // Returning false leaves the event unconsumed, so the map's default marker behaviour still
        // runs.
        return false;
    }
}
