package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationProxy;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.utils.Util;

import java.util.Locale;

/**
 * Keeps the phone's position in AppConfiguration while the app runs: started after the location
 * permission is asked, it drives LocationProxy and stores each fix (lat, lng, and offsetGeo, the
 * fix rounded to about a kilometre for channels that show only the city). The first valid fix
 * of the run is announced with LocationInitialEvent.
 */
public class LocationService extends Service implements OnLocationChangedListener {
    private boolean started = false;
    private boolean announced = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every startService call; the flag makes the proxy init and begin
        // once per service instance. After a START_STICKY restart, the new instance starts it
        // again.
        if (!started) {
            started = true;
            LocationProxy.getProxy().init(getApplicationContext(), this);
            LocationProxy.getProxy().begin();
        }
        // START_STICKY asks the system to recreate the service after it is killed, so tracking
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(GpsLocation location) {
        // A null or invalid fix leaves the stored position as it was and is never announced.
        if (location == null || !Util.validateLocation(location.lat, location.lng)) {
            return;
        }
        AppConfiguration config = AppConfiguration.get();
        config.lat = location.lat;
        config.lng = location.lng;
        // Locale.US keeps a decimal point, which a locale's comma would clash with the separator.
        // For example, 12.3456 and 45.6789 give "12.35,45.68".
        config.offsetGeo = String.format(Locale.US, "%.2f,%.2f", location.lat, location.lng);
        AppConfiguration.save();
        // The announcement comes once per service instance, after the save, so listeners read the
        // new position.
        if (!announced) {
            announced = true;
            EventBus.getBus().post(new LocationInitialEvent());
        }
    }

    @Override
    public void onDestroy() {
        // Only stop a proxy that this instance began.
        if (started) {
            LocationProxy.getProxy().stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
