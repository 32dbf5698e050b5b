/*
 * Shows one event's location on a map. onCreateView reads the eventId argument and requests that
 * Event through EventProxy. On a successful reply it stores the event and switches to the UI
 * thread to build a map controller. Once the map reports that initialisation is complete, a single
 * point is placed from the stored event's fields.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

public class MapFragment extends Fragment {
    private Long eventId;
    private ViewGroup mapContainer;
    private MapController mMapController;
    private Event mEvent;
    /**
     * Kept from onCreateView so the map view, created later in an async callback, gets the same
     * bundle.
     */
    private Bundle savedInstanceState;

    public static MapFragment newInstance(Long eventId) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so a null eventId throws NullPointerException on unboxing.
        args.putLong("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        Bundle args = getArguments();
        eventId = args.getLong("eventId");

        mapContainer = (ViewGroup) view.findViewById(R.id.map_container);

        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Only a ret of 1 together with a non-null event proceeds; any other reply leaves
                // the container empty.
                if (ret == 1) {
                    if (event != null) {
                        if (getActivity() == null) {
                            return;
                        }

                        // Stored before configView is queued because onInitComplete reads mEvent
                        // later.
                        mEvent = event;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                configView();
                            }
                        });
                    }
                }
            }
        });

        return view;
    }

    private void configView() {
        mMapController = MapProxy.generateController(getActivity());
        // A null controller means no map view is added.
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onInitComplete() {
                    // The point copies ID, Lat, Log as longitude, Radius, DeviceName and
                    // Description, with a fixed type 2.
                    MapPoint point = new MapPoint();
                    point.id = mEvent.ID;
                    point.lat = mEvent.Lat;
                    point.lng = mEvent.Log;
                    point.radius = mEvent.Radius;
                    point.title = mEvent.DeviceName;
                    point.descripteion = mEvent.Description;
                    point.type = 2;

                    mMapController.setPoint(point);
                }

                @Override
                public void onLocationChanged(double latitude, double longitude, double altitude, float accuracy) {}

                @Override
                public void callback(MapPoint point) {}

                @Override
                public void callback(List<MapPoint> points) {}

                @Override
                public void onLocationChanged(List<MapPoint> points) {}
            });

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The map view fills the container and receives the bundle saved in onCreateView.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), params);
        }
    }
}
