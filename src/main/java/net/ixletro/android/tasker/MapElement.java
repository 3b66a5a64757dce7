/*
 * Scene element that shows a Google map and keeps its state in element parameters: parameter 1
 * holds the centre coordinate text, 2 the zoom, and flags 3, 4 and 5 traffic, satellite and roads.
 * Actions go through applyAction, which edits those parameters and then posts a MapActionRunnable
 * that reads them back to move the camera or change settings. CameraChangeListener writes user
 * pans and zooms into the same parameters. Markers live in a lazily created list: addMarker only
 * stores them, and addMarkersToMap, called from bind, places any not yet on the map.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MapElement extends SceneElementBase implements ActionSerializable {
    private static final int[] typeCodes = new int[]{460, 907, 1505, 746, 1165, 743, 1734, 1981, 188, 1861, 1703,
            383, 24, 1114, 819, 196, 1719, 1556, 969, 1067, 290, 901, 1554};
    private static final int[] supportedCodes =
            new int[]{565, 369};
    /**
     * The two events this element can raise, returned by getEvents.
     */
    private static final EventType[] handledEvents = new EventType[]{EventType.MapClick, EventType.MapLongClick};

    protected static final
    ElementDefinition defaults = new ElementDefinition(4, 1, 938, "sename:1", 0, 1, 1879, "latlong:1:?", 0, 0, 736, "1:21:3", 0, 3, 1067, "", 0, 3, 969, "", 0, 3, 1556, "", 0);
    /**
     * Null until the first addMarker and again after clearMarkers, so code that walks it checks
     * for null first.
     */
    List markers = null;

    public MapElement() {
        super(ElementType.MAP);
    }

    public MapElement(PackedData data) {
        super(ElementType.MAP, data, "SceneElement", 2);
    }

    // converts a legacy map mode ordinal to a map operation
    public static MapOp fromLegacyMode(int mode) {
        MapOp op;
        // Looks the ordinal up in LegacyMapMode and maps each listed legacy mode to the MapOp of
        // the same name. Any other legacy value is logged and falls back to ShowSatellite.
        switch (LegacyMapMode.values()[mode]) {
            case HideSatellite:
                op = MapOp.HideSatellite;
                break;
            case HideTraffic:
                op = MapOp.HideTraffic;
                break;
            case MoveToMarker:
                op = MapOp.MoveToMarker;
                break;
            case MoveToMarkerAnimated:
                op = MapOp.MoveToMarkerAnimated;
                break;
            case MoveToPoint:
                op = MapOp.MoveToPoint;
                break;
            case MoveToPointAnimated:
                op = MapOp.MoveToPointAnimated;
                break;
            case SetZoom:
                op = MapOp.SetZoom;
                break;
            case ShowSatellite:
                op = MapOp.ShowSatellite;
                break;
            case ShowTraffic:
                op = MapOp.ShowTraffic;
                break;
            case ShowZoomControls:
                op = MapOp.ShowZoomControls;
                break;
            case ZoomIn:
                op = MapOp.ZoomIn;
                break;
            case ZoomOut:
                op = MapOp.ZoomOut;
                break;
            default:
                TaskerLog.logWarn("SEM", "ocmitn: bad old mode: " + mode);
                op = MapOp.ShowSatellite;
        }

        return op;
    }

    /**
     * Returns the raw text of parameter 1, or an empty string when no coordinate is set.
     */
    private String coordString() {
        String coord;
        if (this.hasCoordinate()) {
            coord = this.getParamValue(1);
        } else {
            coord = "";
        }

        return coord;
    }

    public static String getTypeName() {
        return "SceneElement";
    }

    public static int getTypeVersion() {
        return 2;
    }

    // picks a Google map type from the roads and satellite flags
    public static int mapTypeFor(boolean roads, boolean satellite) {
        // The results are the Google map type constants: both flags give 4 (hybrid), satellite
        // only 2 (satellite), roads only 1 (normal), and neither 3 (terrain).
        if (satellite) {
            if (roads) {
                return 4;
            } else {
                return 2;
            }
        } else if (roads) {
            return 1;
        } else {
            return 3;
        }
    }

    public static String[] labels(Resources res) {
        // Looks up display strings for the typeCodes entries through ResourceUtil.
        return ResourceUtil.getStrings(res, typeCodes);
    }

    /**
     * Stores the zoom without a range check; CameraChangeListener calls it with the truncated
     * camera zoom.
     */
    public final void setZoom(int zoom) {
        this.setParamInt(2, zoom);
    }

    @Override
    public final void detachViews() {
        // Takes the markers off the map before the view goes away but keeps the list, unlike
        // clearMarkers, which also discards it.
        if (this.markers != null) {
            MapMarker.removeAllFromMap(this.markers, false);
        }

        super.detachViews();
    }

    @Override
    public final View createView(Context context, int index) {
        MyMapView view = new MyMapView(context);
        // The new map view gets the Create activity op straight away; later lifecycle ops reach it
        // through doMapOp.
        view.doActivityOp(MapActivityOp.Create, null);
        return view;
    }

    @Override
    public final String getDisplayName(Context context) {
        // Shows the stored coordinate text, or an empty string when none is set.
        String name = this.coordString();
        if (name == null) {
            name = "";
        }

        return name;
    }

    @Override
    public final String describe(Resources res) {
        StringBuilder builder = new StringBuilder();
        super.describeTo(res, builder);
        return builder.toString();
    }

    @Override
    public final SceneElementBase copyElement(boolean flag) {
        // Copies by packing this element's state and building a new element from it.
        return new MapElement(this.packState(0));
    }

    @Override
    protected final ElementDefinition getParamList() {
        return defaults;
    }

    @Override
    public final void bind(Context context, ProfileDataSource source, int flags) {
        MyMapView view = (MyMapView) this.getDisplay();
        boolean readOnly;
        // Bit 2 of flags selects read-only display: map type 0 (none), the view disabled and zoom
        // controls hidden. No camera, markers or listener are set up in that case.
        if ((flags & 2) != 0) {
            readOnly = true;
        } else {
            readOnly = false;
        }

        this.setInteractive(readOnly);
        GoogleMap map = view.getMap();
        if (map == null) {
            TaskerLog.logWarn("SEM", "map element " + this.getName() + ": no map");
        } else if (readOnly) {
            map.setMapType(0);
            view.setEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
        } else {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            if (this.hasCoordinate()) {
                builder.target(this.getLatLng());
            }

            builder.zoom(this.getParamIndex(2));
            map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            this.addMarkersToMap();
            // Attached after the initial moveCamera; from then on it writes camera changes back
            // into parameters 1 and 2.
            map.setOnCameraChangeListener(new CameraChangeListener(this));
            map.setMapType(this.mapTypeCode());
            boolean traffic = this.isParamFlag(3);
            // Traffic is only changed when the flag differs from the map's current state.
            if (traffic != map.isTrafficEnabled()) {
                map.setTrafficEnabled(traffic);
            }
        }
    }

    /**
     * Forwards lifecycle ops to the map view. When the element has no display, the op is only
     * logged and then dropped.
     */
    public final void doMapOp(MapActivityOp op, Bundle extras) {
        MyMapView view = (MyMapView) this.getDisplay();
        if (view != null) {
            TaskerLog.logInfo("SEM", "doMapActivityOp: " + this.getName() + ": op " + op);
            view.doActivityOp(op, extras);
        } else {
            TaskerLog.logInfo("SEM", "doMapActivityOp: " + this.getName() + ": op " + op + ": no display");
        }
    }

    @Override
    public final EventType[] getEvents() {
        return handledEvents;
    }

    @Override
    public final void attachListeners(ElementCallback callback, FilterRegistry filters) {
        MyMapView view = (MyMapView) this.getDisplay();
        GoogleMap map = view.getMap();
        if (map == null) {
            TaskerLog.logWarn("SEM", this.getName() + ": setHandlerChild: no map");
        } else {
            // Listeners are registered only for events that some filter asks for, so taps on an
            // unfiltered map raise nothing.
            if (filters.hasFilter(EventType.MapLongClick)) {
                map.setOnMapLongClickListener(new MapLongClickListener(this, callback));
            }

            if (filters.hasFilter(EventType.MapClick)) {
                // MapClick needs both listeners: a tap on a marker icon reaches the marker
                // listener, a tap on bare map reaches the map listener, and both report MapClick.
                map.setOnMarkerClickListener(new MarkerClickListener(this, callback));
                map.setOnMapClickListener(new MapClickListener(this, callback));
            }
        }

    }

    /**
     * Returns false for an unparseable coordinate or when MapMarker.hasCoord already finds the
     * same coordinate string. Otherwise it builds the marker, stores it in the list and returns
     * true. The marker is not put on the map here; addMarkersToMap does that.
     */
    public final boolean addMarker(String coord, String label, int radius, String colour, Drawable icon) {
        double[] coords = LocationTask.parseCoordinates(coord);
        StringBuilder message = (new StringBuilder("addMarker: ")).append(coord).append(" label: ").append(label).append(" haveD: ");
        boolean haveDrawable;
        if (icon != null) {
            haveDrawable = true;
        } else {
            haveDrawable = false;
        }

        TaskerLog.logInfo("SEM", message.append(haveDrawable).toString());
        if (coords == null) {
            TaskerLog.logWarn("SEM", "addMarker: bad coord: " + coord);
            return false;
        } else {
            if (this.markers == null) {
                this.markers = new ArrayList();
            }

            if (MapMarker.hasCoord(this.markers, coord)) {
                TaskerLog.logWarn("SEM", "addMarker: already have marker at " + coord);
            } else {
                LatLng position = LocationTask.newLatLng(coords[0], coords[1]);
                MapMarker marker = new MapMarker(position);
                if (icon != null) {
                    // A drawable that cannot be turned into a bitmap is logged, and the marker is
                    // still added without the icon.
                    Bitmap bitmap = BitmapUtils.fromDrawable(icon);
                    if (bitmap != null) {
                        marker.setIcon(bitmap);
                    } else {
                        TaskerLog.logWarn("SEM", this.getName() + ": add marker: failed to convert drawable");
                    }
                }

                // Radius and colour only apply together: a colour is ignored when the radius is 0
                // or less, and an empty colour string leaves the colour unset.
                if (radius > 0) {
                    marker.setRadius((float) radius);
                    if (colour.length() > 0) {
                        marker.setColor(ColorUtil2.parseColor(colour));
                    }
                }

                if (!TextUtils.isEmpty(label)) {
                    marker.setLabel(label);
                }

                this.markers.add(marker);
                return true;
            }
        }

        return false;
    }

    /**
     * Works in two stages. The switch updates parameters and sets result to null when the argument
     * is invalid or a zoom limit is hit. If result survives, a MapActionRunnable is posted so the
     * map catches up on its own thread. Returns false for a rejected op or for a view that has no
     * map; with no view at all, the parameters still change and the call returns true.
     */
    public final boolean applyAction(MapOp action, String arg) {
        MapOp result = action;
        String value = arg;
        switch (action) {
            case HideSatellite:
                this.setElementFlag(4, false);
                break;
            case HideTraffic:
                this.setElementFlag(3, false);
                break;
            case MoveToMarker:
            case MoveToMarkerAnimated:
                if (this.markers != null) {
                    // arg is a marker label; the matching marker's position becomes the new centre
                    // coordinate.
                    int index = MapMarker.indexOfLabel(this.markers, value);
                    if (index != -1) {
                        MapMarker marker = (MapMarker) this.markers.get(index);
                        this.moveToPoint(LocationTask.latLngToString(marker.getPosition()));
                    } else {
                        TaskerLog.logWarn("SEM", this.getName() + ": no marker called " + arg);
                        result = null;
                    }
                }
                break;
            case MoveToPoint:
            case MoveToPointAnimated:
                // arg must parse as a coordinate; otherwise nothing changes and the op fails.
                if (LocationTask.parseLatLng(value) != null) {
                    this.moveToPoint(value);
                } else {
                    result = null;
                }
                break;
            case ShowSatellite:
                this.setElementFlag(4, true);
                break;
            case ShowTraffic:
                this.setElementFlag(3, true);
                break;
            case HideRoads:
                this.setElementFlag(5, false);
                break;
            case ShowRoads:
                this.setElementFlag(5, true);
                break;
            case ZoomIn:
                // Zoom is kept within 1 to 21: at 21 ZoomIn fails, at 1 ZoomOut fails, and from 12
                // ZoomIn stores 13.
                if (this.getParamIndex(2) < 21) {
                    this.setParamInt(2, 1 + this.getParamIndex(2));
                } else {
                    TaskerLog.logWarn("SEM", "ZoomIn: already at max (21)");
                    result = null;
                }
                break;
            case ZoomOut:
                if (this.getParamIndex(2) > 1) {
                    this.setParamInt(2, -1 + this.getParamIndex(2));
                } else {
                    TaskerLog.logWarn("SEM", "ZoomOut: already at min (1)");
                    result = null;
                }
                break;
            case SetZoom:
                // SetZoom accepts only integers from 1 to 21. "0", "22" or non-numeric text fails
                // without changing the zoom.
                Integer zoom = FileUtil.parseInteger(value);
                if (zoom != null) {
                    if (zoom > 0 && zoom <= 21) {
                        this.setParamInt(2, zoom);
                    } else {
                        TaskerLog.logWarn("SEM", "SetZoom: value (" + zoom + ") out of range 1-21");
                        result = null;
                    }
                } else {
                    result = null;
                }
        }

        final MapOp op = result;
        final boolean ret;
        if (op != null) {
            ret = true;
        } else {
            ret = false;
        }

        if (ret) {
            MyMapView view = (MyMapView) this.getDisplay();
            if (view != null) {
                GoogleMap map = view.getMap();
                if (map == null) {
                    TaskerLog.logWarn("SEM", this.getName() + ": mapControl: no map");
                    return false;
                }

                // The posted runnable runs after this call returns and reads the parameters that
                // were just written.
                view.post(new MapActionRunnable(this, op, map));
            }
        }

        return ret;
    }

    /**
     * Puts each stored marker that is not yet on the map onto it. Does nothing when there are no
     * markers, no display or no map.
     */
    public final void addMarkersToMap() {
        if (this.markers != null) {
            MyMapView view = (MyMapView) this.getDisplay();
            if (view != null) {
                GoogleMap map = view.getMap();
                if (map == null) {
                    TaskerLog.logWarn("SEM", "addMarkersToMap: no map");
                } else {
                    Iterator iterator = this.markers.iterator();

                    while (iterator.hasNext()) {
                        MapMarker marker = (MapMarker) iterator.next();
                        if (!marker.isOnMap()) {
                            marker.addToMap(((MyMapView) this.getDisplay()).getMap());
                        }
                    }

                }
            }
        }
    }

    /**
     * Removes the markers from the map and drops the list, so later queries see no markers and the
     * next addMarker starts a fresh list.
     */
    public final void clearMarkers() {
        if (this.markers != null) {
            MapMarker.removeAllFromMap(this.markers, true);
            this.markers = null;
        }
    }

    /**
     * Parses the stored coordinate text, or returns null when parameter 1 has no value.
     */
    public final LatLng getLatLng() {
        LatLng position;
        if (this.hasCoordinate()) {
            position = LocationTask.parseLatLng(this.coordString());
        } else {
            position = null;
        }

        return position;
    }

    public final MyMapView getMapView() {
        return (MyMapView) this.getDisplay();
    }

    public final int getZoom() {
        return this.getParamIndex(2);
    }

    /**
     * Stores coord as the new centre only when it parses. This changes the parameter, not the
     * camera; a posted MapActionRunnable or the next bind moves the camera.
     */
    public final boolean moveToPoint(String coord) {
        if (LocationTask.parseCoordinates(coord) != null) {
            this.setParamText(1, coord);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int[] getArgIndices() {
        return supportedCodes;
    }

    final int mapTypeCode() {
        // Passes the roads flag (5) and the satellite flag (4) to mapTypeFor; e.g. roads on and
        // satellite off gives 1.
        return mapTypeFor(this.isParamFlag(5), this.isParamFlag(4));
    }

    @Override
    public final View getContentView() {
        return (MyMapView) this.getDisplay();
    }

    private boolean hasCoordinate() {
        return this.getParamText(1).hasValue();
    }

    public final boolean hasMarkerAt(String coord) {
        return MapMarker.hasCoord(this.markers, coord);
    }

    public final boolean hasMarkerNamed(String label) {
        return MapMarker.indexOfLabel(this.markers, label) >= 0;
    }

    public final boolean markerIndexOf(String label) {
        // True when MapMarker.countMatching finds at least one match for label; false when there
        // is no list.
        return this.markers != null && MapMarker.countMatching(this.markers, label) > 0;
    }

    public final boolean isMarkerVisible(String label) {
        // False when there is no marker list; otherwise MapMarker.isVisible decides.
        return this.markers == null ? false : MapMarker.isVisible(this.markers, label);
    }

    @Override
    public final String[] getParamValues(Resources res, int index) {
        // No parameter offers a value list, so this returns null for every index.
        return null;
    }

    @Override
    public final PackedData packState(int flags) {
        // Packs under the same name and version, "SceneElement" and 2, that the PackedData
        // constructor reads with.
        PackedData data = new PackedData("SceneElement", 2);
        super.packTo(data, flags);
        return data;
    }
}
