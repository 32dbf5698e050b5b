package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * Lets the user pin a place: the map opens on the current location with a pin fixed at its
 * centre, and "done" returns the centre's "lat" and "lng" to the caller.
 */
public class PinMapActivity extends DefaultActivity {
    private static final double RANGE = 500;
    private MapController mMapController;

    /**
     * The result comes back under request code 4.
     */
    public static void pinMap(Activity activity) {
        pinMap(activity, 4);
    }

    public static void pinMap(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PinMapActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.location));
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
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
                if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
                    mMapController.lookAt(AppConfiguration.get().lat, AppConfiguration.get().lng, RANGE);
                } else {
                    mMapController.lookAt(null, null, RANGE);
                }
            }
        });
        root.addView(mMapController.getMapView(this, savedInstanceState),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView pin = new ImageView(this);
        pin.setImageResource(android.R.drawable.ic_menu_mylocation);
        root.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done && mMapController != null && mMapController.isMapReady()) {
            MapPoint centre = mMapController.getPoint();
            Intent data = new Intent();
            data.putExtra("lat", centre.lat);
            data.putExtra("lng", centre.lng);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }
}
