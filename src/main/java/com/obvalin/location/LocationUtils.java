package com.obvalin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The agent's last known position, sent with the requests that record where a change was made.
 */
public class LocationUtils {

    /**
     * Both read 0.0 until the first fix arrives.
     */
    public static double LATITUDE, LONGITUDE;

    public static String getLATITUDE(Context context) {
        // With no GPS fix ever, this returns "0.0".
        updateFromLastFix(context);
        return String.valueOf(LATITUDE);
    }

    public static String getLONGITUDE(Context context) {
        updateFromLastFix(context);
        return String.valueOf(LONGITUDE);
    }

    /**
     * Takes the last GPS fix into the fields, when there is one.
     */
    @SuppressLint("MissingPermission")
    private static void updateFromLastFix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            LATITUDE = location.getLatitude();
            LONGITUDE = location.getLongitude();
        }
    }
}
