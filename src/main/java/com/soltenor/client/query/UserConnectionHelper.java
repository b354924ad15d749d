/*
 * Sends the user's contact list to the server as one Volley POST and reports the outcome to the
 * caller's listeners. Both public entry points build the URL from the server_location string
 * resource and pass it to makeRequest. makeRequest wraps the contacts and the session token into a
 * StringRequest and adds it to the shared queue held by AppController.
 */
package com.soltenor.client.query;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Contact;
import com.soltenor.client.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConnectionHelper {

    private static final String LOG_TAG = UserConnectionHelper.class.getCanonicalName();

    private AppController appController;

    /**
     * Holds only the most recent request, because each call replaces it.
     */
    private StringRequest connectionRequest;

    private final Activity activity;

    public UserConnectionHelper(Activity activity) {
        this.activity = activity;

        appController = AppController.getInstance();
    }

    /**
     * Builds the bulk verify URL under the configured server location and sends the contacts
     * there.
     */
    public void makeAddRequest(final User user, final List<Contact> contacts, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        String connectionUrl = activity.getString(R.string.server_location) + "/user/connectionsBulk/verify";
        makeRequest(user, connectionUrl, contacts, successListener, errorListener);
    }

    public void makeVerifyRequest(final User user, final List<Contact> contacts, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        String connectionUrl = activity.getString(R.string.server_location) + "/user/connectionsBulk/verify";
        makeRequest(user, connectionUrl, contacts, successListener, errorListener);
    }

    public void makeRequest(final User user, final String url, final List<Contact> contacts, Response.Listener<String> successListener, Response.ErrorListener errorListener) {

        connectionRequest = new StringRequest(Request.Method.POST, url, successListener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < contacts.size(); i++) {
                    JSONObject obj = null;
                    // A contact that fails to serialize is left out and the request still goes
                    // ahead. An empty list sends "[]".
                    try {
                        obj = contacts.get(i).toJsonObject();
                    } catch (JSONException e) {
                    }
                    if (obj != null)
                        arr.put(obj);
                }

                Map<String, String> params = new HashMap<String, String>();
                // The whole list travels as one form field that holds a JSON array string.
                params.put("connections", arr.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session token goes in a header named token, not in the form body.
                headers.put("token", user.getSessionToken());

                return headers;
            }
        };

        // In DefaultRetryPolicy's argument order this sets an initial timeout of 0 ms, one retry
        // and a backoff multiplier of 1.0.
        connectionRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        appController.addToRequestQueue(connectionRequest);

    }
}
