package com.garmeren.android.common.location;

import java.util.List;

/**
 * Answer of a geocode by address or key: the places found, best first; never null.
 */
public interface SearchGeoCallback {
    /**
     * The best match is results.get(0), and only when the list is not empty.
     */
    void callback(boolean success, List<GpsLocation> results);
}
