package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;

import java.util.List;

/**
 * Shows one place on a map with a marker on it.
 */
public class MapShowActivity extends DefaultActivity {
    static final double RANGE = 500;
    protected MapController mMapController;
    protected FrameLayout mRoot;

    public static void goActivity(Context context, Double lat, Double lng) {
        Intent intent = new Intent(context, MapShowActivity.class);
        intent.putExtra("lat", lat == null ? 0 : lat);
        intent.putExtra("lng", lng == null ? 0 : lng);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.location));
        mRoot = new FrameLayout(this);
        setContentView(mRoot);
        mMapController = MapProxy.generateController(this);
        if (mMapController == null) {
            finish();
            return;
        }
        mMapController.setMapEventCallback(new MapEventCallback() {
            @Override
            public void onLocationChanged(double lat, double lng, double radius, float zoom) {
            }

            @Override
            public void onLocationChanged(List<MapPoint> points) {
            }

            @Override
            public void callback(MapPoint point) {
            }

            @Override
            public void callback(List<MapPoint> points) {
            }

            @Override
            public void onInitComplete() {
                onMapReady();
            }
        });
        mRoot.addView(mMapController.getMapView(this, savedInstanceState),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The map is ready: marks the place and looks at it.
     */
    protected void onMapReady() {
        MapPoint point = new MapPoint();
        point.lat = getIntent().getDoubleExtra("lat", 0);
        point.lng = getIntent().getDoubleExtra("lng", 0);
        mMapController.setPoint(point);
        mMapController.lookAt(point.lat, point.lng, RANGE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }
}
