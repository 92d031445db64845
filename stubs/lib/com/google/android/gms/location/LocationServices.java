// Stand-in for Google Play services location's LocationServices, not the real library.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
