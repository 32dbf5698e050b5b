/*
 * Declares what a map implementation provides: building its view from a context and saved state,
 * following the host's lifecycle callbacks, and placing, reading and focusing on points. The
 * marker-mode constants reuse the values 0 and 1 from the map-mode constants, so a value alone
 * doesn't tell which group it belongs to.
 */
package com.garmeren.android.common.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

public interface MapController {
    int MAP_MODE_STANDARD = 0x0;
    int MAP_MODE_HYBRID = 0x1;
    int MAP_MODE_SATELLITE = 0x2;
    int MARKER_MODE_POINT = 0x0;
    int MARKER_MODE_GROUP = 0x1;


    View getMapView(Context context, Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onPause();

    void onResume();

    void onLowMemory();

    void onDestroy();

    boolean isMapReady();

    void setInitialRange(int meters);

    void setMapType(int mapType);

    void setUntouchable(boolean untouchable);

    void setMapEventCallback(MapEventCallback callback);

    void setMarkPopupHolder(MapPopupViewHolder holder);

    void setPoints(int mode, List<MapPoint> pointList);

    void setPoint(MapPoint point);

    void lookAt(Double latitude, Double longitude, Double span);

    MapPoint getPoint();

    List<MapPoint> getList();

    void show3D(boolean enable);
}
