/*
 * Samples the location periodically through a location plugin loaded by reflection and forwards
 * each fix to one listener. init must run before begin: it loads the core and registers this
 * object as the core's callback. begin starts a polling thread and a battery receiver, and stop
 * ends both, which assumes begin has run. The thread alternates a busy phase, in which the core
 * runs until a fix arrives or 15 seconds pass, with an idle phase of 60, 120 or 240 seconds.
 * onLocationChanged and the receiver write fields that the thread reads between phases.
 */
package com.garmeren.android.common.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.Util;

public class LocationProxy implements OnLocationChangedListener {
    private static final String TAG = "LocationProxy";

    /**
     * Created on the first getProxy call and shared by every later caller.
     */
    private static LocationProxy instance;
    private BatteryReceiver batteryReceiver;
    private LocationThread mThread;
    private Boolean hasBattery = true;
    private Context mContext;
    private LocationCore locationCore;
    private OnLocationChangedListener locationChangedListener;
    static final long HEART_BREAK = 1000; //1s
    static final int BUSY_TIMEOUT = 15;
    /**
     * Idle lengths counted in HEART_BREAK ticks, so 60, 120 and 240 seconds; freeIndex selects the
     * current one.
     */
    static final int freeTimes[] = {60, 120, 240};
    /**
     * thisLat and thisLng are reset to 0 in each busy phase and filled only by onLocationChanged;
     * lastLat and lastLng keep the most recent accepted fix.
     */
    private double lastLat = 0, lastLng = 0, thisLat = 0, thisLng = 0;
    /**
     * Counts cycles in a row without a valid fix; each callback resets it to 0.
     */
    private int failCount = 0;
    private long thisTime, lastTime;
    private int freeIndex = 0;

    private LocationProxy() {
    }

    public static LocationProxy getProxy() {
        if (instance == null) {
            instance = new LocationProxy();
        }
        return instance;
    }

    /**
     * If the plugin cannot be loaded no field is set, and begin and stop then do nothing.
     */
    public void init(Context context, OnLocationChangedListener listener) {
        Object plugin = PluginManager.pluginLocation(context);
        if (plugin != null) {
            locationCore = (LocationCore) plugin;
            locationCore.init(context, this);
            mContext = context;
            locationChangedListener = listener;
        }
    }
    public boolean checkLocationProvider(Context context) {
        boolean isOpen = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other providers do not count as open.
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    public void begin() {
        if (locationCore != null) {
            mThread = new LocationThread();
            mThread.start();
            batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);//监听电池信息
            mContext.registerReceiver(batteryReceiver, filter);
        }
    }

    public void stop() {
        if (locationCore != null) {
            // Clearing running ends the thread at its next tick check rather than interrupting it.
            mThread.running = false;
            locationCore.destroy();
            mContext.unregisterReceiver(batteryReceiver);
        }
    }

    private class LocationThread extends Thread {
        public static final int STATE_WAIT = 0;
        public static final int STATE_BUSY = 1;
        public int state;
        public boolean running;

        private LocationThread() {
            running = true;
        }

        public void run() {
            while (running) {
                try {
                    if (hasBattery && hasLocationPermission()) {
                        sleep(HEART_BREAK);

                        thisLat = 0;
                        thisLng = 0;
                        thisTime = 0;
                        state = STATE_BUSY;
                        long start = System.currentTimeMillis();
                        // The flag is true only when the previous fix passes Util.validateLocation
                        // and no more than five cycles have failed since the last callback.
                        locationCore.begin(Util.validateLocation(lastLat, lastLng) && failCount <= 5);
                        // Waits at most 15 one-second ticks and leaves early once
                        // onLocationChanged sets state to STATE_WAIT or running is cleared.
                        for (int k = 0; k < BUSY_TIMEOUT; k++) {
                            if (running && state == STATE_BUSY) {
                                sleep(HEART_BREAK);
                            } else {
                                break;
                            }
                        }
                        // The core is stopped whether or not a fix arrived.
                        locationCore.stop();

                        state = STATE_WAIT;

                        for (int k = 0; k < freeTimes[freeIndex]; k++) {
                            if (running) {
                                sleep(HEART_BREAK);
                            } else {
                                return;
                            }
                        }

                        // Converts the tick counts to milliseconds: freeTimes[freeIndex] +
                        // BUSY_TIMEOUT is 75 ticks at index 0, so the gap must exceed 75 s. A
                        // valid fix with either condition true moves to the next longer interval;
                        // after 240 it cycles back to 60.
                        if (Util.validateLocation(thisLat, thisLng)) {
                            // advance to the next idle interval, wrapping back to the shortest one
                            if (System.currentTimeMillis() - lastTime > (freeTimes[freeIndex] + BUSY_TIMEOUT) * HEART_BREAK ||
                                    Util.distance(thisLat, thisLng, lastLat, lastLng) < 100) {
                                // Example: lastTime starts at 0, so the first valid fix always
                                // passes the 75 s test and moves freeIndex from 0 to 1, making the
                                // next idle phase 120 s.
                                freeIndex++;
                                if (freeIndex >= freeTimes.length) {
                                    freeIndex = 0;
                                }
                            }
                            // The accepted fix becomes the baseline for the next cycle's distance
                            // and time checks.
                            lastLat = thisLat;
                            lastLng = thisLng;
                            lastTime = thisTime;
                        } else {
                            // After the sixth failed cycle in a row failCount exceeds 5, and begin
                            // then receives false.
                            failCount++;
                        }
                    } else {
                        // With low battery or no permission the core is not started, and the check
                        // repeats after about 15 seconds.
                        for (int k = 0; k < 15; k++) {
                            if (running) {
                                sleep(HEART_BREAK);
                            } else {
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // E.g. level 30 on a scale of 200 gives 15 percent, so sampling pauses unless the
            // status reports charging.
            int percent = level * 100 / scale;
            if (percent > 20 || status == BatteryManager.BATTERY_STATUS_CHARGING) {
                hasBattery = true;
            } else {
                hasBattery = false;
            }
        }
    }


    @Override
    public void onLocationChanged(GpsLocation event) {
        // Setting the thread state to STATE_WAIT ends the busy wait early. mThread must exist, so
        // the core is expected to report only after begin. Null events are ignored.
        if (event != null) {
            thisLat = event.lat;
            thisLng = event.lng;
            thisTime = System.currentTimeMillis();
            mThread.state = LocationThread.STATE_WAIT;
            failCount = 0;
            locationChangedListener.onLocationChanged(event);
        }
    }

    /**
     * Checked at the start of every cycle, so a permission granted later lets sampling resume
     * within about 15 seconds.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
