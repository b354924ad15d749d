/*
 * Shows, in a grid, the drops returned by the server's /drops/user route. onCreate connects the
 * location client, binds an adapter to dropList, shows a progress dialog and queues a Volley
 * request that carries the stored session token as a header. The response's placeMap groups drops
 * by place; each drop of each place is appended to dropList and the adapter is then told to
 * refresh. A thumbnail tap opens ImageFullscreenActivity with that drop's JSON, and two buttons
 * open image capture or the feed. The location client is disconnected in onStop.
 */
package com.soltenor.client.deprecated;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.soltenor.client.FeedActivity;
import com.soltenor.client.ImageCaptureActivity;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.utils.CustomVolleyErrorParser;
import com.soltenor.client.utils.LocationHelper;
import com.soltenor.client.utils.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    // Log tag
    private static final String LOG_TAG = MainActivity.class.getCanonicalName();
    // Drops shown in the grid
    private List<Drop> dropList = new ArrayList<Drop>();
    private GridView gridView;
    private CustomListAdapter adapter;
    private ProgressDialog pDialog;
    private LocationHelper locationHelper;
    private SharedPreferences preferences;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to handle
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = this.getSharedPreferences("text", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        // The client is connected once per creation here and disconnected in onStop.
        locationHelper = new LocationHelper(this, this);
        // Connect the client.
        locationHelper.mLocationClient.connect();
        gridView = (GridView) findViewById(R.id.list);
        adapter = new CustomListAdapter(this, dropList);
        gridView.setAdapter(adapter);
        // pDialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        // The dialog is dismissed when a response string or an error arrives.
        pDialog.show();
        // Load response from URL
        String fetchDropsUrl = getString(R.string.server_location) + "/drops/user";
        // Volley delivers both listeners on the main thread, so they can touch pDialog and the
        // adapter directly.
        StringRequest dropReq = new StringRequest(fetchDropsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            // The drops are grouped by place under "placeMap".
                            JSONObject placeMap = new JSONObject(response).getJSONObject("placeMap");
                            // Example: {"placeMap":{"p1":[d1,d2],"p2":[d3]}} appends d1, d2 and
                            // d3, with places visited in the order placeMap.keys() yields them.
                            for (Iterator<String> placeIds = placeMap.keys(); placeIds.hasNext(); ) {
                                JSONArray drops = placeMap.getJSONArray(placeIds.next());
                                for (int i = 0; i < drops.length(); i++) {
                                    JSONObject obj = drops.getJSONObject(i);
                                    Drop drop = Drop.getFromJson(obj);
                                    // Drops are only ever appended, never cleared, so the list
                                    // grows for the life of this activity.
                                    dropList.add(drop);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing stopped partway, so drops added before a
                        // JSONException are still shown.
                        adapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError verror) {
                        pDialog.dismiss();
                        // The parsed error's message, or a fallback text when it is null, is only
                        // logged; the user sees nothing beyond the dialog closing.
                        VolleyError e = CustomVolleyErrorParser.parseNetworkError(verror);
                        String s = (e.getMessage() == null ? "Login failed!" : e.getMessage());
                        Log.d(LOG_TAG, s);
                    }
                }) {
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                try {
                    headers.put("token", UserHelper.getUserFromPreferences(preferences).getSessionToken());
                } catch (Exception e) {
                    Log.d(LOG_TAG, "user does not exist");
                }
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(dropReq);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with the connect call in onCreate.
        locationHelper.mLocationClient.disconnect();
        super.onStop();
    }

    /**
     * The clicked view's tag must be a String holding the drop's JSON; ImageFullscreenActivity
     * parses it back into a Drop.
     */
    public void onImageThumnbailClicked(View view) {
        Intent intent = ImageFullscreenActivity.createIntent(this);
        // The thumbnail carries its drop as JSON.
        intent.putExtra(getString(R.string.local_drop_intent_extra), (String) view.getTag());
        startActivity(intent);
    }

    public void onDropStartButtonClick(View view) {
        Log.d(LOG_TAG, "Registered 'Drop' click on Main. Launching ImageCaptureActivity");
        Intent intent = ImageCaptureActivity.createIntent(this);
        startActivity(intent);
    }

    public void onFeedClick(View view) {
        Log.d(LOG_TAG, "Registered 'Pager' click on Main. Launching FeedActivity");
        Intent intent = FeedActivity.createIntent(this);
        startActivity(intent);
    }

    /**
     * DropObjectActivity uses this to return here after a cancelled capture or a drop click.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return intent;
    }

    /**
     * Reads the client's last known location and only logs its latitude and longitude.
     */
    private void getCurrentLocation() {
        Location mCurrentLocation = locationHelper.mLocationClient.getLastLocation();
        Log.d(LOG_TAG, "getLatitude " + mCurrentLocation.getLatitude());
        Log.d(LOG_TAG, "getLongitude " + mCurrentLocation.getLongitude());
    }
}
