/*
 * Holds the geofence request type enum, whose only value is ADD.
 */
package com.torvoria.attendancemanager;

public final class GeofenceUtils {

    public enum REQUEST_TYPE { ADD }
}
