// Stand-in for Google Play services location's GeofencingEvent, not the real library: it reads
// the extras that the stand-in GeofencingClient puts on the transition intent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    private final int transition;

    private GeofencingEvent(int transition) {
        this.transition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
