/*
 * Holds the fixed description of one circular geofence. SimpleGeofenceStore saves it field by
 * field, and toGeofence turns it into a Play services Geofence. The fields are package-private so
 * the store can read them. The transition type is a bit mask passed unchanged to
 * setTransitionTypes, and the expiration is a duration passed unchanged to setExpirationDuration.
 */
package com.torvoria.attendancemanager;

import com.google.android.gms.location.Geofence;

public class SimpleGeofence {

    final String mId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpirationDuration;
    final int mTransitionType;

    public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition) {
        mId = geofenceId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expiration;
        mTransitionType = transition;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .build();
    }
}
