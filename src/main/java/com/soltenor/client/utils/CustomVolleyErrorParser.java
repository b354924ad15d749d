/*
 * Turns a Volley error into one whose message is the server's response body. It can then read a
 * title field from that body as JSON.
 */
package com.soltenor.client.utils;

import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomVolleyErrorParser {
    private static final String LOG_TAG = CustomVolleyErrorParser.class.getCanonicalName();

    public static VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The bytes are decoded with the platform's default charset. Without a response body,
            // the original error is returned unchanged.
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
        }

        return volleyError;
    }

    public static String getErrorText(VolleyError error) throws JSONException {
        VolleyError e = CustomVolleyErrorParser.parseNetworkError(error);
        // A missing message becomes "{}". That has no title, so getString throws a JSONException
        // to the caller.
        String s = (e.getMessage() == null) ? "{}" : e.getMessage();

        Log.d(LOG_TAG, s);
        String errMsg = (new JSONObject(s)).getString("title");

        return errMsg;
    }
}
