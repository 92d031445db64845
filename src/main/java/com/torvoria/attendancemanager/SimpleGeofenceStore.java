/*
 * Writes each geofence's fields to the private geofences preference file under keys prefixed
 * geofence_ plus the id, so saving the same id again overwrites it. SharedPreferences has no
 * double type, and storing latitude and longitude as strings keeps their full double precision.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.SharedPreferences;

public class SimpleGeofenceStore {

    private final SharedPreferences mPrefs;

    public SimpleGeofenceStore(Context context) {
        mPrefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
    }

    public void setGeofence(String id, SimpleGeofence geofence) {
        String prefix = "geofence_" + id + "_";
        mPrefs.edit()
                .putString(prefix + "latitude", geofence.mLatitude + "")
                .putString(prefix + "longitude", geofence.mLongitude + "")
                .putFloat(prefix + "radius", geofence.mRadius)
                .putLong(prefix + "expiration", geofence.mExpirationDuration)
                .putInt(prefix + "transition", geofence.mTransitionType)
                .commit();
    }
}
