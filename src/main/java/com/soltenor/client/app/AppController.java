/*
 * Application object that the system creates before any screen. On creation it records itself in a
 * static field and sets up Parse from string resources. Screens then reach it through getInstance
 * and share one Volley request queue and one image loader, both built on first use. The loader
 * caches bitmaps in an LruBitmapCache and sends requests through the same queue, which
 * getImageLoader makes sure of by calling getRequestQueue.
 */
package com.soltenor.client.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.parse.Parse;
import com.soltenor.client.R;
import com.soltenor.client.utils.LruBitmapCache;

/**
 * The application: holds the one Volley request queue and image loader, and points Parse at the
 * push server named in the string settings.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the application has been
     * created.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Parse is configured here, before any screen starts, because Application.onCreate runs
        // before the first activity is created.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server))
                .build());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Built on first call with the application context rather than a screen's, so the queue does
     * not keep any activity alive; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Built on first call and reused after that, so all images share one bitmap cache and one
     * queue.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new LruBitmapCache());
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
