/*
 * Applies one map operation to a Google map on the view's thread, after MapElement.applyAction has
 * already updated the element's parameters. It reads those parameters back at run time, so the map
 * type, camera target and zoom come from the element and not from the operation. The operation
 * only picks which UI setting or camera call to make.
 */
package net.ixletro.android.tasker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

final class MapActionRunnable implements Runnable {
    final MapElement owner;
    final MapOp op;
    final GoogleMap map;

    MapActionRunnable(MapElement owner, MapOp op, GoogleMap map) {
        this.owner = owner;
        this.op = op;
        this.map = map;
    }

    @Override
    public final void run() {
        switch (this.op) {
            case DisableCompass:
                this.map.getUiSettings().setCompassEnabled(false);
                break;
            case DisableRotationGestures:
                this.map.getUiSettings().setRotateGesturesEnabled(false);
                break;
            case DisableTiltGestures:
                this.map.getUiSettings().setTiltGesturesEnabled(false);
                break;
            case DisableZoomGestures:
                this.map.getUiSettings().setZoomGesturesEnabled(false);
                break;
            case EnableCompass:
                this.map.getUiSettings().setCompassEnabled(true);
                break;
            case EnableRotationGestures:
                this.map.getUiSettings().setRotateGesturesEnabled(true);
                break;
            case EnableTiltGestures:
                this.map.getUiSettings().setTiltGesturesEnabled(true);
                break;
            case EnableZoomGestures:
                this.map.getUiSettings().setZoomGesturesEnabled(true);
                break;
            case HideRoads:
            case HideSatellite:
            case HideTraffic:
            case ShowRoads:
            case ShowSatellite:
            case ShowTraffic:
                // The roads, satellite and traffic operations all recompute the map type from the
                // element's current roads and satellite flags, so the operation itself carries no
                // value.
                TaskerLog.logInfo("SEM", "set type: " + this.owner.mapTypeCode());
                this.map.setMapType(this.owner.mapTypeCode());
                break;
            case HideZoomControls:
                this.map.getUiSettings().setZoomControlsEnabled(false);
                break;
            case MoveToMarker:
            case MoveToMarkerAnimated:
            case MoveToPoint:
            case MoveToPointAnimated:
            case SetZoom:
            case ZoomIn:
            case ZoomOut:
                // Target and zoom are the element's stored coordinate and zoom, already changed by
                // applyAction. Only MoveToMarker and MoveToPoint jump instantly; the animated
                // variants, SetZoom, ZoomIn and ZoomOut all animate.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(this.owner.getLatLng(), this.owner.getZoom());
                if (this.op == MapOp.MoveToMarker || this.op == MapOp.MoveToPoint) {
                    this.map.moveCamera(update);
                } else {
                    this.map.animateCamera(update);
                }
                break;
            case ShowZoomControls:
                this.map.getUiSettings().setZoomControlsEnabled(true);
        }

    }
}
