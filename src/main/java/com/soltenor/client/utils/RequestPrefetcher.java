/*
 * Caches GET responses in a private SharedPreferences file as records of the form
 * timestamp=payload, and treats a record as fresh for five minutes. get answers from a fresh,
 * non-empty record, or else calls load, which sends a Volley request through AppController's queue
 * with the stored user's session token as a header. The success listeners write the record under a
 * key from getCacheKeyOfUrl and add that key to a JSON list under CACHED_URLS. For place and drop
 * URLs they also merge each placeMap array into a per-place entry keyed by place id. The callback
 * variants report results as Handler.Callback messages tagged REQUEST_SUCCESS or REQUEST_FAILURE.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.soltenor.client.SplashScreenActivity;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.User;
import com.soltenor.client.query.DropHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPrefetcher {
    private static final String LOG_TAG = RequestPrefetcher.class.getCanonicalName();
    public static final int REQUEST_SUCCESS = 1;
    public static final int REQUEST_FAILURE = 2;

    /**
     * Five minutes in milliseconds; isValid treats a record younger than this as fresh.
     */
    private static final int dataInvalidateTime = 300 * 1000;
    /**
     * Separates the write time from the payload in every record written under a cache key;
     * per-place entries and raw-url copies carry no prefix.
     */
    private static final String defaultDelimiter = "=";
    /**
     * Rounds coordinates to at most four decimal places so nearby map requests share one cache
     * key, e.g. 37.774929 becomes 37.7749 and 10.5000 becomes 10.5.
     */
    private static final DecimalFormat df = new DecimalFormat("#.####");
    /**
     * Preference key holding a JSON array of the cache keys written by the success listeners;
     * destroyCacheUrls reads it to know what to remove.
     */
    private static final String CACHED_URLS_KEY = "CACHED_URLS";
    /**
     * Keys that destroyCache copies out before clearing and writes back afterwards, so the stored
     * user and the last-alert values survive a cache wipe.
     */
    private static final List<String> CACHE_RESERVED_KEYS = new ArrayList<String>(
            Arrays.asList("user", "lastPlayServicesAlert", "lastLocationEnabledAlert", "lastWifiEnabledAlert")
    );

    /**
     * The same "text" file holds cache records, per-place entries, the stored user and the
     * reserved keys, so they share one key namespace.
     */
    private SharedPreferences preferences;
    private AppController appController;
    private Context context;
    /**
     * Read once at construction; its token goes into every request header, and it stays null if no
     * user is stored or parsing fails.
     */
    private User currentUser;

    public RequestPrefetcher(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        appController = AppController.getInstance();
        SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.d(LOG_TAG, preferences.getString(key, null));
                preferences = sharedPreferences;
            }

        };
        currentUser = null;
        try {
            // getUserFromPreferences throws when no user is stored; the catch leaves currentUser
            // null, so requests then go out without a token header.
            currentUser = UserHelper.getUserFromPreferences(preferences);
        } catch(Exception e) {
            Log.d(LOG_TAG, "user does not exist");
        }
    }

    /**
     * Reads the part before the first delimiter as epoch milliseconds. For example, a record
     * written at 1000000 and checked at 1250000 is 250000 old, which is under 300000, so it is
     * fresh. A missing key returns false, and a non-numeric prefix deletes the record and also
     * returns false.
     */
    public boolean isValid(String key) {
        boolean valid = false;
        if (inCache(key)) {
            String[] parts = getCache(key).split(defaultDelimiter);
            try {
                long timestamp = Long.parseLong(parts[0]);
                long currentTime = new Date().getTime();
                // Check if the data is still valid
                if (currentTime - timestamp < dataInvalidateTime) {
                    valid = true;
                }
            } catch(NumberFormatException e) {
                // mal-formed record, invalidate
                invalidateCache(key);
            }
        }
        return valid;
    }

    /**
     * When the record is still fresh and force is false, nothing is sent and the callback is never
     * invoked. Invalidating first means a stale record is gone even if the request then fails.
     */
    public void load(String url, boolean force, final Handler.Callback callback) {
        String cacheKey = getCacheKeyOfUrl(url);
        if (force || !isValid(cacheKey)) {
            // If we are not forcing a reload, and current cache is still valid, don't do anything.
            // This is the main condition we need.
            invalidateCache(cacheKey);
            StringRequest request = new StringRequest(Request.Method.GET, url, getSuccessListener(url, cacheKey, callback),  getErrorListener(url, cacheKey, callback)) {
                /** Passing some request headers **/
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Pass in token
                    if (currentUser != null) {
                        // The token is read when Volley builds the request, from the user loaded
                        // in the constructor.
                        headers.put("token", currentUser.getSessionToken());
                    }
                    return headers;
                }
            };
            request.setRetryPolicy(
                new DefaultRetryPolicy(0, 1, 1.0f)); // Timeout - 0 means no timeout, max-retries, backoff-multiplier
            appController.addToRequestQueue(request);
        }
    }

    /**
     * Same fetch as the callback overload, but the result is only written to the cache; an
     * invalid-token error can send the user to the splash screen.
     */
    public void load(String url, boolean force) {
        String cacheKey = getCacheKeyOfUrl(url);
        if (force || !isValid(cacheKey)) {
            // If we are not forcing a reload, and current cache is still valid, don't do anything.
            // This is the main condition we need.
            invalidateCache(cacheKey);
            StringRequest request = new StringRequest(Request.Method.GET, url, getSuccessListener(url, cacheKey),  getErrorListener(url, cacheKey)) {
                /** Passing some request headers **/
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Pass in token
                    if (currentUser != null) {
                        headers.put("token", currentUser.getSessionToken());
                    }
                    return headers;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(0, 1, 1.0f)); // Timeout - 0 means no timeout, max-retries, backoff-multiplier
            appController.addToRequestQueue(request);
        }
    }

    /**
     * Tests key presence only; isValid checks a record's age.
     */
    private boolean inCache(String url) {
        return preferences.contains(url);
    }

    /**
     * Returns the raw stored string, including the timestamp prefix for URL records, or null when
     * the key is absent.
     */
    public String getCache(String key) {
        return preferences.getString(key, null);
    }

    public void setCache(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void removeCache(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Same effect as removeCache; apply updates the in-memory map at once and writes to disk
     * asynchronously.
     */
    public void invalidateCache(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes every listed key that contains pertainingTo as a substring; the CACHED_URLS list
     * itself is not rewritten, so removed keys stay listed.
     */
    public void destroyCacheUrls(String pertainingTo) {
        Set<String> cacheUrls = getCachedUrls();
        List<String> urls = new ArrayList<String>(cacheUrls);
        SharedPreferences.Editor editor = preferences.edit();
        for (int i=0; i < urls.size(); i++) {
            if (urls.get(i).contains(pertainingTo)) {
                editor.remove(urls.get(i));
            }
        }
        editor.apply();
    }

    /**
     * Only keys listed in CACHED_URLS are removed; per-place entries and raw-url copies are never
     * added to that list, so they remain.
     */
    public void destroyCacheUrls() {
        Set<String> cacheUrls = getCachedUrls();
        List<String> urls = new ArrayList<String>(cacheUrls);
        SharedPreferences.Editor editor = preferences.edit();
        for (int i=0; i < urls.size(); i++) {
            editor.remove(urls.get(i));
        }
        editor.apply();
    }

    public void destroyCache() {
        Map<String, String> savedEntries = new HashMap<String, String>();
        for (int i = 0; i < CACHE_RESERVED_KEYS.size(); ++i) {
            String key = CACHE_RESERVED_KEYS.get(i);
            // An absent reserved key reads as an empty string and is written back as an empty
            // string.
            String val = preferences.getString(key, "");
            savedEntries.put(key, val);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
        for (String key : savedEntries.keySet()) {
            editor.putString(key, savedEntries.get(key));
        }
        editor.apply();
    }

    /**
     * Builds the listener that reports to the caller; each branch decides what goes under cacheKey
     * and what goes into message.obj.
     */
    private Response.Listener<String> getSuccessListener(final String url, final String cacheKey, final Handler.Callback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty array or object leaves the cache untouched and returns before any
                // callback is made.
                if (response.equals("[]") || response.equals("{}")) {
                    Log.d(LOG_TAG, "URL response empty for: " + url + " " + response);
                    return;
                }

                SharedPreferences.Editor editor = preferences.edit();

                long currentTime = new Date().getTime();
                String cacheEntry = null;
                Message message = Message.obtain();
                try {
                    // For map and drop URLs other than drops at one place, only placeArray is
                    // cached under the key with a timestamp. The same array is also stored under
                    // the raw url without a timestamp. Each placeMap entry is merged into the
                    // per-place caches.
                    if (!DropHelper.isDropsAtPlaceUrl(url) && (DropHelper.isUserAndLocationUrl(url) || DropHelper.isDropUrl(url))) {
                        // If we're refreshing because of new map location, or we're refreshing drops due to a new location drop.
                        JSONObject responseObj = new JSONObject(response);

                        // The response must be an object with a placeArray array and a placeMap
                        // object; a missing field throws JSONException and ends in the failure
                        // callback.
                        JSONArray placeJsonArray = responseObj.getJSONArray("placeArray");  // Format as a placeArray
                        String placeArrayString = placeJsonArray.toString();
                        // This copy under the raw url has no timestamp and is not added to
                        // CACHED_URLS.
                        editor.putString(url, placeArrayString);
                        // For example, a placeArray of [{...}] written at time 1000 is stored as
                        // 1000=[{...}].
                        cacheEntry = currentTime + defaultDelimiter + placeArrayString;
                        message.obj = placeArrayString;

                        JSONObject placesObj = responseObj.getJSONObject("placeMap");
                        cacheDropsAtPlaces(editor, placesObj);
                     } else if (DropHelper.isDropsAtPlaceUrl(url)) {
                        // Drops-at-place responses are a place-id-to-array object; cacheEntry
                        // stays null on this branch.
                        JSONObject placesObj = new JSONObject(response);
                        message.obj = response;
                        cacheDropsAtPlaces(editor, placesObj);
                    } else {
                        // Every other URL is cached as the raw response behind a timestamp prefix.
                        cacheEntry = currentTime + defaultDelimiter + response;
                        message.obj = response;
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Malformed json at " + url);
                    e.printStackTrace();
                    message.obj = "Malformed json at " + url;
                    message.what = REQUEST_FAILURE;
                    // Edits queued in this editor are not applied on this path, because
                    // cacheDropsAtPlaces applies only after its loop completes.
                    callback.handleMessage(message);
                    return;
                }
                // addToCachedUrls applies its own separate edit before this editor is applied.
                addToCachedUrls(cacheKey);
                // For drops-at-place URLs cacheEntry is null, and putting null removes the key, so
                // only the per-place entries and the CACHED_URLS listing remain.
                editor.putString(cacheKey, cacheEntry);
                editor.apply();
                Log.d(LOG_TAG, "Successfully cached key " + cacheKey);

                message.what = REQUEST_SUCCESS;
                callback.handleMessage(message);
            }
        };
    }

    /**
     * Replaces each place id's entry with the merge of its cached drops and the new ones; these
     * entries hold plain JSON arrays with no timestamp.
     */
    private void cacheDropsAtPlaces(SharedPreferences.Editor editor, JSONObject placesObj) throws JSONException {
        Iterator<String> placeItr = placesObj.keys();
        while(placeItr.hasNext()) {
            String placeId = placeItr.next();
            JSONArray dropJsonArray = placesObj.getJSONArray(placeId);
            // Add or merge into current array that is already cached
            JSONArray finalCache = mergeCacheAndResponse(placeId, dropJsonArray);
            editor.putString(placeId, finalCache.toString());
        }
        // Applies the caller's editor here, so the caller's later apply commits only the edits
        // that follow.
        editor.apply();
    }

    /**
     * With no cached entry the response array is returned as it came, unsorted. Otherwise both
     * arrays are parsed into Drop objects in one HashSet, so duplicates collapse only as Drop's
     * equals and hashCode decide. The result is then sorted newest first and rebuilt as a fresh
     * array.
     */
    private JSONArray mergeCacheAndResponse(String placeId, JSONArray responseArr) throws JSONException {
        String cachedEntry = getCache(placeId);
        if (cachedEntry != null) {
            // if we get a cache hit in drop
            JSONArray cachedArr = new JSONArray(cachedEntry);
            // At this point we need to add posts
            Set<Drop> cachedSet = new HashSet<Drop>();
            int i;
            for (i=0; i < cachedArr.length(); i++) {
                // getString followed by re-parsing needs each element to be a JSON object or its
                // string form.
                cachedSet.add(Drop.getFromJson(new JSONObject(cachedArr.getString(i))));
            }
            for (i=0; i < responseArr.length(); i++) {
                cachedSet.add(Drop.getFromJson(new JSONObject(responseArr.getString(i))));
            }
            List<Drop> cachedDrops = new ArrayList<Drop>();
            cachedDrops.addAll(cachedSet);
            // Sort in reverse date - most recent drop at the top
            Collections.sort(cachedDrops, new Comparator<Drop>() {
                @Override
                public int compare(Drop d1, Drop d2) {
                    // Reversed arguments give a descending createdAt order; for example, drops
                    // created at times 5 and 9 come out 9 then 5.
                    return d2.getCreatedAt().compareTo(d1.getCreatedAt());
                }
            });
            JSONArray arr = new JSONArray();
            for (Drop d : cachedDrops) {
                arr.put(d.toJsonObj());
            }
            responseArr = arr;
        }
        return responseArr;
    }

    private void forceCacheDropImage(Drop d) {
        Map<String, Integer> dimens = ImageDimensionHelper.getDimensions(context);
        appController.getImageLoader().get(d.getCustomDimenUrl(dimens.get("height"), dimens.get("width")), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    /**
     * Reports a failure through the callback with the parsed error message, or with a fallback
     * naming the url; the cache is not touched.
     */
    private Response.ErrorListener getErrorListener(final String url, final String cacheKey, final Handler.Callback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError verror) {
                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
                String text;
                if (e.getMessage() == null) {
                    text = "Preload failed for " + url;
                } else {
                    text = e.getMessage();
                }
                Log.d(LOG_TAG, text);
                Message message = Message.obtain();
                message.obj = text;
                message.what = REQUEST_FAILURE;
                callback.handleMessage(message);
            }
        };
    }

    /**
     * Cache-only listener that reports nothing; only isDropUrl responses are split into placeArray
     * and per-place entries.
     */
    private Response.Listener<String> getSuccessListener(final String url, final String cacheKey) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("[]") || response.equals("{}")) {
                    Log.d(LOG_TAG, "url response empty for: " + url + " " + response);
                    return;
                }

                SharedPreferences.Editor editor = preferences.edit();

                long currentTime = new Date().getTime();
                String cacheEntry = null;
                // Unlike the callback variant, this branch writes no raw-url copy and does not
                // apply the editor partway through.
                if (DropHelper.isDropUrl(url)) {
                    // If we're refreshing because of new map location, or we're refreshing drops due to a new location drop.
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        JSONArray placeJsonArray = responseObj.getJSONArray("placeArray");  // Format as a placeArray
                        cacheEntry = currentTime + defaultDelimiter + placeJsonArray.toString();

                        JSONObject placesObj = responseObj.getJSONObject("placeMap");
                        Iterator<String> placeItr = placesObj.keys();
                        while(placeItr.hasNext()) {
                            String placeId = placeItr.next();
                            JSONArray dropJsonArray = placesObj.getJSONArray(placeId);
                            JSONArray finalCache = mergeCacheAndResponse(placeId, dropJsonArray);
                            editor.putString(placeId, finalCache.toString());
                        }
                    } catch (JSONException e) {
                        // On malformed JSON cacheEntry stays null, so putting it under cacheKey
                        // below removes the record, while the key is still added to CACHED_URLS.
                        Log.e(LOG_TAG, "Malformed json at " + url);
                        e.printStackTrace();
                    }
                } else {
                    cacheEntry = currentTime + defaultDelimiter + response;
                }
                addToCachedUrls(cacheKey);
                editor.putString(cacheKey, cacheEntry);
                editor.apply();
                Log.d(LOG_TAG, "Successfully cached key " + cacheKey);
            }
        };
    }

    /**
     * Read, add, write of the whole JSON list; a key already present stays listed once because the
     * list is loaded as a set.
     */
    private void addToCachedUrls(String url) {
        Set<String> cachedUrls = getCachedUrls();
        cachedUrls.add(url);
        setCachedUrls(cachedUrls);
    }

    /**
     * An absent or unparsable list gives an empty set.
     */
    private Set<String> getCachedUrls() {
        Set<String> cachedUrls = new HashSet<String>();
        String cachedStr = preferences.getString(CACHED_URLS_KEY, null);
        if (cachedStr != null) {
            // If there are some cachedUrls, we load those as a set.
            try {
                JSONArray jarr = new JSONArray(cachedStr);
                for (int i = 0; i < jarr.length(); ++i) {
                    cachedUrls.add(jarr.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedUrls;
    }

    /**
     * The order of the stored array follows HashSet iteration and carries no meaning.
     */
    private void setCachedUrls(Set<String> cachedUrls) {
        List<String> list = new ArrayList<String>(cachedUrls);
        JSONArray jarr = new JSONArray(list);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CACHED_URLS_KEY, jarr.toString());
        editor.apply();
    }

    /**
     * Besides logging, reads the message as JSON with status and title fields. A 403 whose title
     * is "invalid token" shows a toast and opens SplashScreenActivity with an invalid_session
     * extra.
     */
    private Response.ErrorListener getErrorListener(final String url, final String cacheKey) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError verror) {
                VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
                String msg;
                if (e.getMessage() == null) {
                    msg = "Preload failed for " + url;
                } else {
                    msg = e.getMessage();
                }
                Log.d(LOG_TAG, msg);
                try {
                    // A non-JSON message, such as the fallback text, throws here and is only
                    // printed.
                    JSONObject jsonParser = new JSONObject(msg);
                    jsonParser.keys();
                    int status = jsonParser.getInt("status");
                    String title = jsonParser.getString("title");
                    if (status == 403 && title.equalsIgnoreCase("invalid token")) {
                        Intent intent = new Intent(context, SplashScreenActivity.class);
                        // Without this flag, starting an activity from a non-Activity context
                        // throws AndroidRuntimeException, which the catch below would only print.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Toast.makeText(context, "Please Re-login", Toast.LENGTH_LONG).show();
                        intent.putExtra("invalid_session", "invalid_session");
                        context.startActivity(intent);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                } catch (AndroidRuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * For example, the record 1000=a=b yields a=b.
     */
    private String parseRecord(String data) {
        // Split only at the first delimiter; the payload itself may contain it
        return data != null ? data.split(defaultDelimiter, 2)[1] : null;
    }

    /**
     * A fresh, non-empty cache hit calls back synchronously on the caller's thread. A miss or an
     * empty payload goes to load, forced, so a fresh empty entry is fetched again.
     */
    public void get(final String url, final Handler.Callback callback) {
        // Get from cache if present

        String cacheKey = getCacheKeyOfUrl(url);
        boolean cacheValid = false;
        if (isValid(cacheKey)) {
            String data = getCache(cacheKey);
            // isValid returned true, so a record with a numeric prefix is present.
            data = parseRecord(data);
            if (data.equals("[]") || data.equals("{}")) {
                // don't handle a cache hit if data is empty.
            } else {
                Log.d(LOG_TAG, "Cache hit for " + cacheKey);
                cacheValid = true;
                Message message = Message.obtain();
                message.obj = data;
                message.what = REQUEST_SUCCESS;
                callback.handleMessage(message);
            }
        }

        if (!cacheValid) {
            Log.d(LOG_TAG, "Cache miss for " + cacheKey);
            // The wrapper forwards the message unchanged; the result arrives later through the
            // success or error listener, not during this call.
            load(url, true, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    callback.handleMessage(msg);
                    return true;
                }
            });
        }
    }

    /**
     * Only URLs with both latitude and longitude are rewritten; any other URL is its own key. The
     * coordinates are rounded by df and moved to the end, after the other parameters in the order
     * getQueryParameterNames returns them. For example, ?latitude=1.234567&longitude=2.5&r=10
     * becomes ?r=10&latitude=1.2346&longitude=2.5.
     */
    private String getCacheKeyOfUrl(String url) {
        /** Generate cache key for URl **/
        Uri uri = Uri.parse(url);
        String latitude = uri.getQueryParameter("latitude");
        String longitude = uri.getQueryParameter("longitude");
        Set<String> params = uri.getQueryParameterNames();

        boolean cacheable = (latitude != null && longitude != null);
        if (cacheable) {
            // if a map-url
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            latitude = df.format(lat);
            longitude = df.format(lng);
            Uri.Builder builder = uri.buildUpon();
            builder.clearQuery();
            for (String param: params) {
                if (!param.equals("latitude") && !param.equals("longitude")) {
                    // getQueryParameter returns the first value, so a repeated parameter keeps
                    // only its first value in the key.
                    builder.appendQueryParameter(param, uri.getQueryParameter(param));
                }
            }
            builder.appendQueryParameter("latitude", latitude);
            builder.appendQueryParameter("longitude", longitude);
            Uri newUri = builder.build();
            Log.d(LOG_TAG, "URL cacheKey is " + newUri.toString());
            url = newUri.toString();
        }

        return url;
    }
}
