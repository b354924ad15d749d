/*
 * Attaches a user id to this device's current Parse installation and saves it in the background,
 * logging whether the save worked.
 */
package com.soltenor.client.utils;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

/**
 * A helper for managing Parse related interactions
 */
public class ParseHelper {

    private static final String LOG_TAG = "ParseHelper";
    /**
     * The installation is fetched once, when the helper is created, and each setUserId call writes
     * to that same object.
     */
    ParseInstallation installation = ParseInstallation.getCurrentInstallation();

    public void setUserId(String userId) {
        Log.d(LOG_TAG, "userId " + userId);
        this.installation.put("userId", userId);
        // The save is asynchronous. Its result is only logged: the caller is not told and nothing
        // is retried.
        this.installation.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d(LOG_TAG, "Successfully saved userId in installation");
                } else {
                    Log.e(LOG_TAG, "Failed to save userId in installation", e);
                }
            }
        });
    }


}
