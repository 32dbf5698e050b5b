package com.garmeren.android.common.location;

/**
 * Answer of a reverse geocode. location is never null: when nothing is found success is false and
 * location carries the asked coordinates with a null address.
 */
public interface SearchAddressCallback {
    /**
     * On failure use the coordinates in location, never its address, which is null.
     */
    void callback(boolean success, GpsLocation location);
}
