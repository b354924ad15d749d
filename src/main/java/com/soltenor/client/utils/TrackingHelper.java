/*
 * Writes a tracked event as one debug log line, tagged with the class's canonical name, that joins
 * the username, category, action and label with spaces.
 */
package com.soltenor.client.utils;

import android.app.Application;
import android.util.Log;

/**
 * Records a user's event. No analytics service is set up, so events go to the log.
 */
public class TrackingHelper {
    private static final String LOG_TAG = TrackingHelper.class.getCanonicalName();

    public static void trackEvent(Application application, String username, String category,
                                  String action, String label) {
        // Null arguments appear as the text null in the line.
        Log.d(LOG_TAG, username + " " + category + " " + action + " " + label);
    }
}
