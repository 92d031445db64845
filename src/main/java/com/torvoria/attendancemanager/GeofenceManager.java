package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager{


    // Stores the current list of geofences
    List<Geofence> mCurrentGeofences;

    // Add geofences handler
    private GeofenceRequester mGeofenceRequester;
    // The activity's broadcast Intent filter
    private IntentFilter mIntentFilter;
    // Internal instance of the geofence represented in the UI.
    private SimpleGeofence mUIGeofence1;
    // Persistent storage for geofences
    private SimpleGeofenceStore mPrefs;
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 16;
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS*DateUtils.HOUR_IN_MILLIS;

    private GeofenceUtils.REQUEST_TYPE mRequestType;

    private Context mContext;



    public GeofenceManager(Context c){
        mContext=c;
        mIntentFilter = new IntentFilter();
        /*
         * Sets the filter's actions and category to match geofence transition
         * broadcast Intents that Location Services sends to this receiver
         */
        mIntentFilter.addAction(
                "com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        mIntentFilter.addAction(
                "com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        mIntentFilter.addAction(
                "com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        /*
         * Sets the category for broadcast Intents from Location Services.
         * All location geofence transitions are in this category.
         */
        mIntentFilter.addCategory(
                "com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        mPrefs = new SimpleGeofenceStore(mContext);

        mCurrentGeofences=new ArrayList<>();
        mGeofenceRequester = new GeofenceRequester(mContext);

    }


    public void addGeofence(double lat,double lon,float radius){
        Log.d("test_radius", radius + " m");
        // Record the type of request

            mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;

        mUIGeofence1=new SimpleGeofence("1", lat, lon, radius, GEOFENCE_EXPIRATION_IN_MILLISECONDS, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

        mPrefs.setGeofence("1", mUIGeofence1);
        // The new fence replaces the one sent before under the same id
        mCurrentGeofences.clear();
        mCurrentGeofences.add(mUIGeofence1.toGeofence());
        // Start the request. Fail if there's already a request in progress


            // Try to add geofences
            try {
                mGeofenceRequester
                        .addGeofences(mCurrentGeofences);
            } catch (UnsupportedOperationException e) {
                // Notify user that previous request hasn't finished.
                Toast.makeText(mContext, R.string.add_geofences_already_requested_error,
                        Toast.LENGTH_LONG).show();
            }

    }
}
