package com.garmeren.android.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.utils.CLog;

/**
 * Location plug-in on the platform's LocationManager, standing in where the map vendor's
 * location SDK is not in this build. begin(quick) hands on the freshest last known fix at once
 * when quick is set and one exists; otherwise it asks the GPS and network providers for updates
 * until stop. LocationProxy calls begin/stop from its own thread, so updates come on the main
 * looper.
 */
public class SystemLocationCore implements LocationCore {
    private static final String TAG = "SystemLocationCore";
    private LocationManager manager;
    private OnLocationChangedListener listener;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void init(Context context, OnLocationChangedListener listener) {
        // Keeps the application context's service, so no activity is held.
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void begin(boolean quick) {
        if (manager == null) {
            return;
        }
        try {
            if (quick) {
                Location last = null;
                // Only enabled providers are asked. The newest fix by time wins, not the most
                // accurate.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime())) {
                        last = location;
                    }
                }
                if (last != null) {
                    deliver(last);
                    // With a cached fix no updates are requested, so exactly one location is
                    // delivered.
                    return;
                }
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // Updates come every second with no minimum distance. Both providers may
                    // deliver, interleaved. The main looper lets a caller thread without a looper
                    // register.
                    manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            CLog.i(TAG, "no location permission");
        }
    }

    @Override
    public void stop() {
        if (manager != null) {
            // Removes this listener from every provider at once.
            manager.removeUpdates(updates);
        }
    }

    @Override
    public void destroy() {
        // The listener is cleared after stop, so any update still in flight goes nowhere.
        stop();
        listener = null;
    }

    private void deliver(Location location) {
        if (listener != null && location != null) {
            listener.onLocationChanged(new GpsLocation(location.getLatitude(), location.getLongitude(), null));
        }
    }
}
