package com.garmeren.android.view.item;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * The top of a place's page (chat type 8): the head of the item over a map that marks the place.
 * The page hands its own lifecycle on to the map.
 */
public class ItemMapHeadViewHolder extends ItemFullHeadViewHolder {
    /**
     * Built once per page. Without a map controller every call below does nothing and the
     * container stays empty.
     */
    private final MapController mapController;
    private MapPoint point;

    public ItemMapHeadViewHolder(View itemView, Bundle savedInstanceState) {
        super(itemView);
        FrameLayout mapContainer = itemView.findViewById(R.id.map_container);
        mapController = MapProxy.generateController(itemView.getContext());
        // The map may not be available here, so each method checks for a missing controller before
        // using it.
        if (mapController != null) {
            mapController.setUntouchable(true);
            mapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onInitComplete() {
                    // The map may finish loading before or after bindData. Both call showPoint, so
                    // whichever comes last places the marker.
                    showPoint();
                }

                @Override
                public void onLocationChanged(double latitude, double longitude, double altitude, float accuracy) {
                }

                @Override
                public void callback(MapPoint point) {
                }

                @Override
                public void callback(List<MapPoint> points) {
                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {
                }
            });
            // The page's saved state goes to the map view when it is created.
            mapContainer.addView(mapController.getMapView(itemView.getContext(), savedInstanceState),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void showPoint() {
        // Waits for both a bound place and a ready map; until then nothing is drawn.
        if (mapController != null && point != null && mapController.isMapReady()) {
            mapController.setPoint(point);
            // A place without a radius (0 or less) is framed at 1000.
            mapController.lookAt(point.lat, point.lng, point.radius > 0 ? point.radius : 1000d);
        }
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            point = new MapPoint();
            point.id = chat.ID;
            point.lat = chat.Lat;
            point.lng = chat.Log;
            point.radius = chat.Radius;
            point.title = chat.Title;
            point.descripteion = chat.Address;
            point.fileUrl = chat.FileUrl;
            point.type = 6;
            showPoint();
        }
    }

    /**
     * These pass the page's lifecycle calls on to the map and do nothing without one.
     */
    public void onResume() {
        if (mapController != null) {
            mapController.onResume();
        }
    }

    public void onPause() {
        if (mapController != null) {
            mapController.onPause();
        }
    }

    public void onLowMemory() {
        if (mapController != null) {
            mapController.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapController != null) {
            mapController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (mapController != null) {
            mapController.onDestroy();
        }
    }
}
