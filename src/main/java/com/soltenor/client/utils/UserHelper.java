/*
 * Stores and reads the current user as JSON under the "user" key of a given SharedPreferences,
 * converting through User's JSON methods.
 */
package com.soltenor.client.utils;

import android.content.SharedPreferences;

import com.soltenor.client.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
    // Called when client syncs with server.
    public static User syncPreferencesUserFromServer(JSONObject response, SharedPreferences preferences) throws JSONException {
        User user = User.getFromJson(response);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", user.toJsonString());
        // commit writes synchronously to disk, unlike the apply used by the cache methods.
        editor.commit();
        return user;
    }

    public static User getUserFromPreferences(SharedPreferences preferences) throws Exception {
        String jsonUser = preferences.getString("user", null);
        if (jsonUser == null) {
            // A missing user is signalled by this exception rather than by null;
            // RequestPrefetcher's constructor catches it.
            throw new Exception("user does not exist in shared preferences.");
        }
        return getUserFromJsonString(jsonUser);
    }

    public static User getUserFromJsonString(String jsonString) throws JSONException {
        JSONObject obj = new JSONObject(jsonString);
        User user = User.getFromJson(obj);
        return user;
    }

    public static boolean removeUserFromPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so later reads find no user; the return value is commit's
        // success flag.
        editor.putString("user", null);
        return editor.commit();
    }
}
