/*
 * Builds server URLs for places near a coordinate and for text search near a coordinate. The
 * nearby lookup is handed to a RequestPrefetcher with a callback, while search is fetched
 * synchronously with HttpURLConnection and parsed into Place objects. That blocking call must run
 * off Android's main thread, where network access throws NetworkOnMainThreadException. Two static
 * helpers find places in a list by exact name.
 */
package com.soltenor.client.query;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.soltenor.client.R;
import com.soltenor.client.model.Place;
import com.soltenor.client.model.User;
import com.soltenor.client.utils.RequestPrefetcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper methods for the Place URL's
 *
 */
public class PlacesHelper {

    private static final String LOG_TAG = PlacesHelper.class.getCanonicalName();
    private final Activity activity;
    /**
     * One prefetcher per instance, unlike the shared static one in DropHelper.
     */
    private RequestPrefetcher prefetcher;

    public PlacesHelper(final Location myLocation, Activity activity, boolean prefetch) {
        this.prefetcher = new RequestPrefetcher(activity.getApplicationContext());
        this.activity = activity;
    }


    /**
     * Coordinates are joined with Double.toString, e.g. 51.5 and -0.12 give
     * "/placesnear?latitude=51.5&longitude=-0.12".
     */
    public String getPlacesByLatLngUrl(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        sb.append("/placesnear?latitude=" + latitude);
        sb.append("&longitude=" + longitude);
        return sb.toString();
    }


    public void getPlacesByLatLng(User user, double latitude, double longitude, Handler.Callback callback) {
        String placesUrl = getPlacesByLatLngUrl(latitude, longitude);
        this.prefetcher.get(placesUrl, callback);
    }

    /**
     * The input is form-encoded as UTF-8, so "st john" becomes "st+john". The method returns null
     * only if that charset name is rejected.
     */
    public String getPlacesAutoCompleteUrl(String input, double latitude, double longitude) {
        StringBuilder sb = new StringBuilder(activity.getString(R.string.server_location));
        try {
            sb.append("/placessearch?input=" + URLEncoder.encode(input, "utf8"));
            sb.append("&latitude=" + latitude);
            sb.append("&longitude=" + longitude);
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Blocks until the whole response is read. Any URL or I/O failure, including a null URL from
     * getPlacesAutoCompleteUrl, which new URL rejects as malformed, returns an empty list.
     */
    public List<Place> getPlacesAutocompleteSync(String input, double latitude, double longitude) {
        List<Place> resultList = new ArrayList<Place>();

        String placesAutoCompleteUrl = getPlacesAutoCompleteUrl(input, latitude, longitude);

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(placesAutoCompleteUrl);
            conn = (HttpURLConnection) url.openConnection();
            // No charset is given, so the reader decodes with the platform default.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // Runs on success and on both error returns, so the connection is released on every
            // path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONArray predsJsonArray = new JSONArray(jsonResults.toString());
            // Extract the places from the results
            resultList = new ArrayList<Place>();
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(Place.getFromJson(predsJsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }
    /**
     * Returns the first place whose name equals selected exactly, or null if there is none; any
     * exception, such as from a null list or a place with a null name, is swallowed and also
     * yields null.
     */
    public static Place getPlaceFromName(String selected, List<Place> places) {
        try{
            for (int i = 0; i < places.size(); i++) {
                if (places.get(i).getName().equals(selected)) {
                    return places.get(i);
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A null list yields false; otherwise the result is true on the first exact, case-sensitive
     * name match.
     */
    public static boolean placesListContainsName(String name, List<Place> places) {
        if (places != null) {
            for (int i = 0; i < places.size(); i++) {
                if (places.get(i).getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


}
