package com.garmeren.android.common.map;

import java.util.List;

/**
 * Events of a MapController. onLocationChanged(lat, lng, radius, zoom) reports the new centre
 * and the radius in metres that the view covers after the user moved the map;
 * onLocationChanged(points) the markers now in view; callback(point) a tapped marker;
 * callback(points) a tapped group; onInitComplete that the map is ready.
 */
public interface MapEventCallback {
    void onLocationChanged(double lat, double lng, double radius, float zoom);

    /**
     * This overload reports the markers in view, not a move of the map.
     */
    void onLocationChanged(List<MapPoint> points);

    void callback(MapPoint point);

    /**
     * A tapped group hands over all its points instead of calling callback(point).
     */
    void callback(List<MapPoint> points);

    void onInitComplete();
}
