/*
 * On any broadcast, registers a geofence through GeofenceManager from stored preferences. Latitude
 * and longitude are read as strings defaulting to "0", and the radius as an int defaulting to 100.
 */
package com.torvoria.attendancemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        double lat = Double.valueOf(prefs.getString("latitude", "0"));
        double lng = Double.valueOf(prefs.getString("longitude", "0"));
        float radius = prefs.getInt("location_radius", 100);

        GeofenceManager mgr = new GeofenceManager(context);
        mgr.addGeofence(lat, lng, radius);
    }
}
