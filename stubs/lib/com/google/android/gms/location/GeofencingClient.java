// Stand-in for Google Play services location's GeofencingClient, not the real library. It does
// the geofencing itself: it follows the platform's LocationManager updates on the enabled
// providers, measures the distance to each registered geofence and sends the geofence's
// PendingIntent on each enter and exit, with the transition as an extra for GeofencingEvent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeofencingClient {

    private static class Fence {
        Geofence geofence;
        PendingIntent pendingIntent;
        long expiresAt;
        boolean inside;
    }

    // Registered geofences by request id; a new one with the same id replaces the old one.
    private static final Map<String, Fence> sFences = new HashMap<>();
    private static Context sContext;

    private static final LocationListener sListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Iterator<Fence> it = sFences.values().iterator();
            while (it.hasNext()) {
                Fence fence = it.next();
                if (SystemClock.elapsedRealtime() > fence.expiresAt) {
                    it.remove();
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.geofence.latitude, fence.geofence.longitude, distance);
                boolean inside = distance[0] <= fence.geofence.radius;
                if (inside == fence.inside) {
                    continue;
                }
                fence.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((fence.geofence.transitionTypes & transition) != 0) {
                    Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
                    try {
                        fence.pendingIntent.send(sContext, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        it.remove();
                    }
                }
            }
        }
    };

    private final Context mContext;

    GeofencingClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        sContext = mContext;
        for (Geofence geofence : request.geofences) {
            Fence fence = new Fence();
            fence.geofence = geofence;
            fence.pendingIntent = pendingIntent;
            fence.expiresAt = SystemClock.elapsedRealtime() + geofence.expirationDuration;
            sFences.put(geofence.requestId, fence);
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(sListener);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, sListener, Looper.getMainLooper());
        }
    }
}
