// Stand-in for Google Play services location's GeofencingRequest, not the real library.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    final List<Geofence> geofences = new ArrayList<>();

    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder addGeofences(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return request;
        }
    }
}
