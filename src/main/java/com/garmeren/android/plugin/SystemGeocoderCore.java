package com.garmeren.android.plugin;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocoder plug-in on the platform's Geocoder, standing in where the map vendor's geocoding SDK
 * is not in this build. Each search runs on its own thread and answers there.
 */
public class SystemGeocoderCore implements GeocoderCore {
    private static final int MAX_RESULTS = 5;
    private Context mContext;

    @Override
    public void setContext(Context context) {
        // Keeps the application context, not an activity, for use on the search threads. It must
        // be set before any search.
        mContext = context.getApplicationContext();
    }

    @Override
    public void searchGeoByAddress(final String address, final SearchGeoCallback callback) {
        searchByName(address, callback);
    }

    @Override
    public void searchAddressByKey(String key, SearchGeoCallback callback) {
        searchByName(key, callback);
    }

    @Override
    public void searchAddressByGeo(final double lat, final double lng, final SearchAddressCallback callback) {
        // Each call runs on a new thread because Geocoder blocks. The callback runs on that
        // thread, not the caller's.
        new Thread() {
            @Override
            public void run() {
                // The answer always carries the asked coordinates. found is true only when a
                // non-empty address was read.
                GpsLocation location = new GpsLocation(lat, lng, null);
                boolean found = false;
                try {
                    List<Address> list = new Geocoder(mContext, Locale.getDefault()).getFromLocation(lat, lng, 1);
                    if (list != null && list.size() > 0) {
                        location.address = readable(list.get(0));
                        found = !TextUtils.isEmpty(location.address);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback(found, location);
                }
            }
        }.start();
    }

    private void searchByName(final String name, final SearchGeoCallback callback) {
        new Thread() {
            @Override
            public void run() {
                List<GpsLocation> results = new ArrayList<>();
                // An empty name skips the lookup and answers false with an empty list.
                if (!TextUtils.isEmpty(name)) {
                    try {
                        List<Address> list = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(name, MAX_RESULTS);
                        if (list != null) {
                            for (Address address : list) {
                                // Addresses without coordinates are dropped, so there may be fewer
                                // than MAX_RESULTS results.
                                if (address.hasLatitude() && address.hasLongitude()) {
                                    results.add(new GpsLocation(address.getLatitude(), address.getLongitude(), readable(address)));
                                }
                            }
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.callback(results.size() > 0, results);
                }
            }
        }.start();
    }

    /**
     * The address lines joined with ", ", or the feature name when there are none.
     */
    private static String readable(Address address) {
        StringBuilder text = new StringBuilder();
        // With no lines the maximum index is -1 and the loop does not run. Empty lines are
        // skipped, so "1 Main St" and "Springfield" give "1 Main St, Springfield" with no doubled
        // commas.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(line);
            }
        }
        if (text.length() == 0 && !TextUtils.isEmpty(address.getFeatureName())) {
            text.append(address.getFeatureName());
        }
        return text.toString();
    }
}
