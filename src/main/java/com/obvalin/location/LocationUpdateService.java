/*
 * A started, unbound service: starting it registers a GPS listener that writes every new fix into
 * the static LocationUtils fields, and onDestroy removes that listener. Code that needs the
 * position reads those fields without talking to the service.
 */
package com.obvalin.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Follows the agent's GPS position while signed in and keeps each fix in LocationUtils.
 */
public class LocationUpdateService extends Service {

    /**
     * Five seconds at least between updates; with a minimum distance of 0, fixes come on time
     * alone, however little the device moved.
     */
    private static final long MIN_TIME_MS = 5000;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationUtils.LATITUDE = location.getLatitude();
            LocationUtils.LONGITUDE = location.getLongitude();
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

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fixes arrive on the main looper, so the listener writes on the main thread. Repeated
        // starts pass the same listener, which replaces the earlier request rather than adding
        // one.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0f,
                listener, Looper.getMainLooper());
        // START_STICKY lets the system recreate the service after killing it, which calls
        // onStartCommand again and registers for updates anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getLocationManager().removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
}
