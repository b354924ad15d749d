/*
 * Builds server URLs for looking up drops by user, place, time, page, location or recency, and
 * passes each one with a Handler.Callback to a RequestPrefetcher. Edit and delete requests for a
 * single drop go through the app's Volley queue with the user's session token in a "token" header.
 * Static helpers parse JSON responses into place-keyed lists of drops, either directly or from
 * prefetcher cache entries, and classify URLs by their path. Every URL starts from the
 * server_location string resource. The prefetcher field is static, so the cache-reading helpers
 * depend on a DropHelper having been constructed first.
 */
package com.soltenor.client.query;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.User;
import com.soltenor.client.utils.RequestPrefetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper methods for the Drop URL's
 *
 */
public class DropHelper {

    /**
     * Tag for the debug log written by sortDropsIntoPlaces.
     */
    private static final String LOG_TAG = DropHelper.class.getCanonicalName();
    private final Activity activity;
    private StringRequest connectionRequest;
    /**
     * Static, so every DropHelper shares one prefetcher, and the static
     * populatePlacesAndDropsFromCache reads from it; it stays null until the first constructor
     * runs.
     */
    private static RequestPrefetcher prefetcher;
    /**
     * Holder of the Volley queue used by updateDrop and deleteDrop; the fetch methods go through
     * the prefetcher instead.
     */
    private AppController appController;

    public DropHelper(Activity activity) {
        this.activity = activity;
        // Each new helper replaces the shared prefetcher, so earlier instances and the static
        // cache reader all switch to the newest one.
        prefetcher = new RequestPrefetcher(activity.getApplicationContext());
        this.appController = AppController.getInstance();
    }

    /**
     * The path is fixed, so the result is the same whatever user is passed.
     */
    public String getCurrentUsersDropsUrl(User user) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/user");

        return sb.toString();
    }

    /**
     * Like every fetch method here, builds its URL with the matching *Url method and hands it with
     * the callback to the prefetcher; results arrive through the callback, not a return value.
     */
    public void getCurrentUsersDrops(User user, Handler.Callback callback) {
        String connectionUrl = this.getCurrentUsersDropsUrl(user);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * createdAt becomes epoch milliseconds, e.g. a Date of 1500 ms gives
     * "/drops/user?dateAfter=1500"; a null date throws NullPointerException.
     */
    public String getCurrentUsersDropsByTimeUrl(User user, Date createdAt) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/user");
        sb.append("?dateAfter=" + createdAt.getTime());
        return sb.toString();
    }

    public void getCurrentUsersDropsByTime(User user, Date createdAt, Handler.Callback callback) {
        String connectionUrl = this.getCurrentUsersDropsByTimeUrl(user, createdAt);
        this.prefetcher.get(connectionUrl, callback);
    }


    /**
     * Either filter may be null; the first one present opens the query with '?' and the second
     * joins it with '&'. Example: userId "u1", no date and placeId "p9" give
     * "/drops/user/userId/u1?placeId=p9"; with a date of 1500 ms the result is
     * "/drops/user/userId/u1?dateAfter=1500&placeId=p9".
     */
    public String getDropsByUserIdUrl(String userId, Date createdAt, String placeId) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/user/userId/" + userId);
        if (createdAt != null) {
            sb.append("?dateAfter=" + createdAt.getTime());
        }
        if (placeId != null) {
            if (createdAt != null) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            sb.append("placeId=" + placeId);

        }
        return sb.toString();
    }

    public void getDropsByUserId(String userId, Handler.Callback callback) {
        String connectionUrl = this.getDropsByUserIdUrl(userId, null, null);
        this.prefetcher.get(connectionUrl, callback);
    }

    public void getDropsByUserIdAfterTime(String userId, Date createdTime, Handler.Callback callback) {
        String connectionUrl = this.getDropsByUserIdUrl(userId, createdTime, null);
        this.prefetcher.get(connectionUrl, callback);
    }

    public void getDropsByUserIdAtPlaceAfterTime(String userId, Date createdTime, String placeId, Handler.Callback callback) {
        String connectionUrl = this.getDropsByUserIdUrl(userId, createdTime, placeId);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * placeId is appended as given, with no URL encoding, as in the other path builders.
     */
    public String getFriendsDropsByPlaceIdUrl(String placeId) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/connections/place/" + placeId);
        return sb.toString();
    }


    public void getFriendsDropsByPlaceId(User user, String placeId, Handler.Callback callback) {
        String connectionUrl = this.getFriendsDropsByPlaceIdUrl(placeId);
        this.prefetcher.get(connectionUrl, callback);
    }


    /**
     * Paging values are passed through unchecked; limit 20 and skip 40 give
     * "/drops/connections/place/p9?limit=20&skip=40".
     */
    public String getFriendsDropsByPlaceIdUrl(String placeId, int limit, int skip) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/connections/place/" + placeId);
        sb.append("?limit=" + String.valueOf(limit));
        sb.append("&skip=" + String.valueOf(skip));
        return sb.toString();
    }

    public void getFriendsDropsByPlaceId(User user, String placeId, int limit, int skip, Handler.Callback callback) {
        String connectionUrl = this.getFriendsDropsByPlaceIdUrl(placeId, limit, skip);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * Unlike getDropsByUserIdUrl, the date is required here; a null createdAt throws
     * NullPointerException.
     */
    public String getFriendsDropsByPlaceIdAndTimeUrl(String placeId, Date createdAt) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/connections/place/" + placeId);
        sb.append("?dateAfter=" + String.valueOf(createdAt.getTime()));

        return sb.toString();
    }


    public void getFriendsDropsByPlaceIdAndTime(User user, String placeId, Date createdAt, Handler.Callback callback) {
        String connectionUrl = this.getFriendsDropsByPlaceIdAndTimeUrl(placeId, createdAt);
        this.prefetcher.get(connectionUrl, callback);
    }


    /**
     * Same shape as the connections variant but under "/drops/user/place/", which
     * isDropsAtPlaceUrl also matches through its "/place/" segment.
     */
    public String getUserDropsByPlaceIdAndTimeUrl(String placeId, Date createdAt) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/user/place/" + placeId);
        sb.append("?dateAfter=" + String.valueOf(createdAt.getTime()));

        return sb.toString();
    }


    public void getUserDropsByPlaceIdAndTime(User user, String placeId, Date createdAt, Handler.Callback callback) {
        String connectionUrl = this.getUserDropsByPlaceIdAndTimeUrl(placeId, createdAt);
        this.prefetcher.get(connectionUrl, callback);
    }


    public String getDropsByPlaceIdUrl(String placeId) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/place/" + placeId);
        return sb.toString();
    }

    public void getDropsByPlaceId(User user, String placeId, Handler.Callback callback) {
        String connectionUrl = this.getDropsByPlaceIdUrl(placeId);
        this.prefetcher.get(connectionUrl, callback);
    }

    public String getDropsByPlaceIdUrl(String placeId, int limit, int skip) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/place/" + placeId);
        sb.append("?limit=" + String.valueOf(limit));
        sb.append("&skip=" + String.valueOf(skip));
        return sb.toString();
    }


    public void getDropsByPlaceId(User user, String placeId, int limit, int skip, Handler.Callback callback) {
        String connectionUrl = this.getDropsByPlaceIdUrl(placeId, limit, skip);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * String.valueOf(double) writes 51.5 as "51.5" but writes magnitudes below 0.001 in exponent
     * form, e.g. 0.0001 as "1.0E-4".
     */
    public String getFriendsDropsNearLocationUrl(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/connections/near");
        sb.append("?latitude=" + String.valueOf(latitude));
        sb.append("&longitude=" + String.valueOf(longitude));
        return sb.toString();
    }

    public void getFriendsDropsNearLocation(User user, double latitude, double longitude, Handler.Callback callback) {
        String connectionUrl = this.getFriendsDropsNearLocationUrl(latitude, longitude);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * The "UserAndLocation" segment is what isUserAndLocationUrl tests for.
     */
    public String getRecentDropsUrl() {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/UserAndLocation");

        return sb.toString();
    }

    public void getRecentDrops(User user, Handler.Callback callback) {
        String connectionUrl = this.getRecentDropsUrl();
        this.prefetcher.get(connectionUrl, callback);
    }

    public String getRecentDropsByTimeUrl(Date createdAt) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/UserAndLocation");
        sb.append("?dateAfter=" + createdAt.getTime());
        return sb.toString();
    }

    public void getRecentDropsByTime(User user, Date createdAt, Handler.Callback callback) {
        String connectionUrl = this.getRecentDropsByTimeUrl(createdAt);
        this.prefetcher.get(connectionUrl, callback);
    }

    public String getDropsNearLocationUrl(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/near");
        sb.append("?latitude=" + String.valueOf(latitude));
        sb.append("&longitude=" + String.valueOf(longitude));
        return sb.toString();
    }

    public void getDropsNearLocation(User user, double latitude, double longitude, Handler.Callback callback) {
        String connectionUrl = this.getDropsNearLocationUrl(latitude, longitude);
        this.prefetcher.get(connectionUrl, callback);
    }

    /**
     * Sends a POST to "/drops/edit/{objectId}" through the Volley queue; the outcome reaches only
     * the given listeners.
     */
    public void updateDrop(final User user, final Drop drop, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/edit/" + drop.getObjectId());
        final String url = sb.toString();
        StringRequest req = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the body, so the drop's state at send time
                // is used. Only names found in the modified set are sent, and the place goes as
                // its JSON string; with none of the three names present, the request carries no
                // form parameters.
                Map<String, String> params = new HashMap<String, String>();
                Set<String> modifiedFields = drop.getModifiedFields();
                if (modifiedFields.contains("place")) {
                    params.put("place", drop.getPlace().toJsonString());
                }
                if (modifiedFields.contains("caption")) {
                    params.put("caption", drop.getCaption());
                }
                if (modifiedFields.contains("privacy")) {
                    params.put("privacy", drop.getPrivacy());
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", user.getSessionToken());
                return headers;
            }
        };
        // The arguments are an initial timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        appController.addToRequestQueue(req);
    }

    /**
     * Uses the same URL as updateDrop; the DELETE method selects the action, and only the token
     * header is sent.
     */
    public void deleteDrop(final User user, final Drop drop, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/drops/edit/" + drop.getObjectId());
        final String url = sb.toString();
        StringRequest req = new StringRequest(Request.Method.DELETE, url, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", user.getSessionToken());
                return headers;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        appController.addToRequestQueue(req);
    }


    /**
     * Parses the response as a JSON array of drops, marks each one with the user's upvote state by
     * username, and groups the drops into the caller's map by place. The same map is changed in
     * place and returned. A response that is not a JSON array, or that holds a non-object entry,
     * throws JSONException and can leave the map partly filled.
     */
    public static LinkedHashMap<Place, List<Drop>> sortDropsIntoPlaces(LinkedHashMap<Place, List<Drop>> placesDrops, String response, User user) throws JSONException {

        JSONArray drops = new JSONArray(response);
        for (int i = 0; i < drops.length(); i++) {
            Drop drop = Drop.getFromJson(drops.getJSONObject(i));
            drop.setUserHasUpvoted(user.getUsername());
            // Grouping relies on how Place compares as a map key, so drops whose places are equal
            // share one list.
            if (placesDrops.containsKey(drop.getPlace())) {
                List<Drop> existingDrops = placesDrops.get(drop.getPlace());
                // contains uses Drop equality, so feeding overlapping responses into the same map
                // adds each drop only once.
                if (!existingDrops.contains(drop)) {
                    placesDrops.get(drop.getPlace()).add(drop);
                }

            } else {
                List<Drop> tempDropList = new ArrayList<Drop>();
                if (!tempDropList.contains(drop)) {
                    tempDropList.add(drop);
                    // New places are appended, so the LinkedHashMap keeps places in the order in
                    // which their first drop appeared.
                    placesDrops.put(drop.getPlace(), tempDropList);
                }
            }

        }
        // Logs the number of places now in the map.
        Log.d(LOG_TAG, "" + placesDrops.keySet().size());
        return placesDrops;


    }



    /**
     * Adds each parsed place to placeArray unless an equal one is already there. Then, for every
     * place in the list, it reads the prefetcher cache entry keyed by the place's objectId and
     * stores the parsed drops in placeMap under that objectId.
     */
    public static void populatePlacesAndDropsFromCache(JSONArray placeJsonArray, List<Place> placeArray, LinkedHashMap<String, List<Drop>>placeMap) throws JSONException {
        for (int i = 0; i < placeJsonArray.length(); i++){
            Place pl = Place.getFromJson(placeJsonArray.getJSONObject(i));
            if (!placeArray.contains(pl)) {
                placeArray.add(pl);
            }
        }

        // Walks the whole list, including places the caller held before this call, not only the
        // newly parsed ones.
        for (Place place : placeArray) {
            String cacheEntry = prefetcher.getCache(place.getObjectId());
            // A place with no cache entry gets no map key at all, rather than an empty list.
            if (cacheEntry != null) {

                JSONArray dropJsonArray = new JSONArray(cacheEntry);
                List<Drop> tempDropList = new ArrayList<Drop>();
                for (int i = 0; i < dropJsonArray.length(); i++) {
                    // A malformed drop is logged and skipped. A cache string that is not a JSON
                    // array throws from the JSONArray constructor above instead and ends the
                    // method, with earlier places already written.
                    try {
                        Drop d = Drop.getFromJson(dropJsonArray.getJSONObject(i));
                        tempDropList.add(d);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                // Replaces any list already stored under this objectId.
                placeMap.put(place.getObjectId(), tempDropList);
            }
        }
    }

        /**
         * Parses the whole response as a JSON array of places and then delegates; a non-array
         * response throws JSONException before either collection is touched.
         */
        public static void populatePlacesAndDropsFromCache(String stringResponse, List<Place> placeArray, LinkedHashMap<String, List<Drop>>placeMap) throws JSONException {
        JSONArray placeJsonArray = new JSONArray(stringResponse);

        populatePlacesAndDropsFromCache(placeJsonArray, placeArray, placeMap);
    }

    /**
     * Check if url is a drops url
     *
     */

    public static boolean isDropUrl(String url) {
        // A plain substring test on the path, so any path containing "/drops", such as "/dropsX",
        // also matches; the query string is ignored.
        Uri uri = Uri.parse(url);
        if (uri.getPath().contains("/drops")) {
            return true;
        } else {
            return false;
        }
    }



    public static boolean isUserAndLocationUrl(String url) {
        // Matches the paths built by getRecentDropsUrl and getRecentDropsByTimeUrl; the test is
        // case-sensitive.
        Uri uri = Uri.parse(url);
        if (uri.getPath().contains("UserAndLocation")) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isDropsAtPlaceUrl(String url) {
        Uri uri = Uri.parse(url);
        // Matches all place-scoped URLs built above: "/drops/place/", "/drops/connections/place/",
        // "/drops/user/place/" and "/drops/user/userId/{id}" with a placeId.
        if (uri.getPath().contains("/place/") || uri.getQueryParameter("placeId") != null) {
            return true;
        } else {
            return false;
        }
    }

}
