/*
 * Copies each camera change the user makes back into the owning map element, so its stored zoom
 * and centre coordinate follow the view.
 */
package net.ixletro.android.tasker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

final class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
    final MapElement owner;

    CameraChangeListener(MapElement owner) {
        this.owner = owner;
    }

    @Override
    public final void onCameraChange(CameraPosition position) {
        // The float zoom is truncated, e.g. 12.7 is stored as 12.
        this.owner.setZoom((int) position.zoom);
        this.owner.moveToPoint(LocationTask.latLngToString(position.target));
    }
}
