package com.garmeren.android.common.location;

/**
 * Receives each fix asked for through LocationCore.begin.
 */
public interface OnLocationChangedListener {
    void onLocationChanged(GpsLocation location);
}
