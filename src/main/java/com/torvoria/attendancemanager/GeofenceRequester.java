/*
 * Builds one GeofencingRequest from the given list and passes it to the Play services geofencing
 * client with a broadcast PendingIntent aimed at GeofenceTransitionReceiver. The in-progress flag
 * rejects a nested call. It is cleared once the asynchronous add has been submitted, not when the
 * add completes.
 */
package com.torvoria.attendancemanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Registers geofences with the location service; their transitions go to
 * GeofenceTransitionReceiver.
 */
public class GeofenceRequester {

    private final Context mContext;
    private boolean mInProgress;

    public GeofenceRequester(Context context) {
        mContext = context;
    }

    public void addGeofences(List<Geofence> geofences) {
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;
        Intent intent = new Intent(mContext, GeofenceTransitionReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent on every call, so
        // all registered geofences report through the same intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        LocationServices.getGeofencingClient(mContext).addGeofences(request, pendingIntent);
        mInProgress = false;
    }
}
