/*
 * Builds a Play services LocationClient from the activity and exposes it as a public field, which
 * callers connect and query themselves.
 */
package com.soltenor.client.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Holds the location client that a screen connects to learn the device's last location.
 */
public class LocationHelper {
    public LocationClient mLocationClient;

    public LocationHelper(Context context, Activity activity) {
        mLocationClient = new LocationClient(activity);
    }
}
