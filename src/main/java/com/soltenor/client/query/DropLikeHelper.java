package com.soltenor.client.query;

import android.app.Activity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.DropLike;
import com.soltenor.client.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Creates and deletes drop likes through Volley requests authenticated with the user's session
 * token header.
 */
public class DropLikeHelper {

    private static final String LOG_TAG = DropLikeHelper.class.getCanonicalName();

    private final Activity activity;
    private AppController appController;
    /**
     * Overwritten by every add or delete call, so it only refers to the most recent request.
     */
    private StringRequest connectionRequest;

    public DropLikeHelper(Activity activity) {
        this.activity = activity;
        this.appController = AppController.getInstance();
    }

    /**
     * Adds a droplike to a Drop through a HTTP Request
     * @param user The user to add the like on behalf of. This is the Authentication token.
     * @param dropLike The dropLike to add
     * @param successListener Success listener
     * @param errorListener Error listener
     */
    public void addDropLike(final User user, final DropLike dropLike, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        final String url = activity.getString(R.string.server_location) + "/dropLikes";
        connectionRequest = new StringRequest(Request.Method.POST, url, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // If serialization fails, the error is only logged and the POST is still sent with
                // no "dropLike" parameter.
                try {
                    params.put("dropLike", dropLike.toJsonString());
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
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
        // Timeout of 0 ms, at most 1 retry, backoff multiplier 1.0.
        connectionRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        appController.addToRequestQueue(connectionRequest);
    }

    /**
     * Deletes a droplike from a drop through a HTTP DELETE request.
     * @param user The user who submitted this droplike
     * @param dropLike The DropLike object
     * @param successListener success listener
     * @param errorListener error listener
     */
    public void deleteDropLike(final User user, final DropLike dropLike, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        // Without an object id no request is made and neither listener is called, so the caller
        // gets no callback.
        if (dropLike.getObjectId() == null) {
            Log.e(LOG_TAG, "droplike does not have an object id.");
        } else {
            final String url = activity.getString(R.string.server_location) + "/dropLikes/" + dropLike.getObjectId();
            connectionRequest = new StringRequest(Request.Method.DELETE, url, successListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("token", user.getSessionToken());
                    return headers;
                }
            };
            connectionRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            appController.addToRequestQueue(connectionRequest);
        }
    }

    /**
     * Outputs names of who has liked a drop in the format of "a, b, c" etc
     * @param dropLikes The dropLikes
     * @return the comma-separated user names
     */
    public static String getLikesNames(List<DropLike> dropLikes) {
        // An empty list gives "". For users "a" and "b" the result is "a, b". A like with a null
        // user throws NullPointerException.
        String likeNames = "";
        for(int i = 0; i < dropLikes.size(); i++) {
            if (i == dropLikes.size() - 1) {
                likeNames += dropLikes.get(i).getUser().getUsername();
            } else {
                likeNames += (dropLikes.get(i).getUser().getUsername() + ", ");
            }
        }
        return likeNames;
    }
}
