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
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.utils.Util;

/**
 * Lets the user pin a place: the map opens on the current location with a pin fixed at its
 * centre, and "done" returns the centre's "lat" and "lng" to the caller.
 */
public class PinMapActivity extends MapShowActivity {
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
        if (mMapController == null) {
            return;
        }
        ImageView pin = new ImageView(this);
        pin.setImageResource(android.R.drawable.ic_menu_mylocation);
        mRoot.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The map opens on the user's location when it is known.
     */
    @Override
    protected void onMapReady() {
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            mMapController.lookAt(AppConfiguration.get().lat, AppConfiguration.get().lng, RANGE);
        } else {
            mMapController.lookAt(null, null, RANGE);
        }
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
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }
}
