/*
 * Fixes one location at construction and never refreshes it. It takes the GPS last fix when GPS is
 * enabled, and replaces it with the network last fix when there is no GPS fix or the network fix
 * is newer by getTime. With both providers disabled, or with no cached fix, the location stays
 * null and canGetLocation returns false.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The newest last known fix of the enabled GPS and network providers, read when it is made.
 */
public class GPSTracker {

    public boolean isGPSEnabled;
    public boolean isNetworkEnabled;
    private Location mLocation;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled) {
            mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (isNetworkEnabled) {
            Location fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Example: a GPS fix at time 1000 and a network fix at 2000 keep the network fix. A
            // null network fix never replaces a GPS fix.
            if (mLocation == null || fix != null && fix.getTime() > mLocation.getTime()) {
                mLocation = fix;
            }
        }
    }

    public boolean canGetLocation() {
        return mLocation != null;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Callers check canGetLocation first, because this and getLongitude dereference the stored
     * fix.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }
}
