/*
 * Checks before location features run that Google Play services, location and Wi-Fi are available,
 * and prompts the user with a dialog or toast when one is not. Each check returns a boolean. On
 * failure it may show an alert whose last display time is stored as a decimal string in the
 * RequestPrefetcher cache under a key for that alert. An alert shows only when more than a day has
 * passed since that stored time, so the cooldown holds across instances. The context must be an
 * Activity, because the dialogs attach to it.
 */
package com.soltenor.client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.soltenor.client.FeedActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;

public class DefensiveChecksHelper {
    Context context;
    private static final String LOG_TAG = DefensiveChecksHelper.class.getCanonicalName();
    /**
     * Request code passed to the Play services error dialog; the recovery result comes back to the
     * host Activity's onActivityResult under this code.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 10;
    public static final String LAST_WIFI_ENABLED_ALERT = "lastWifiEnabledAlert";
    public static final String LAST_LOCATION_ENABLED_ALERT = "lastLocationEnabledAlert";
    public static final String LAST_PLAY_SERVICES_ALERT = "lastPlayServicesAlert";
    private final Intent feedActivityIntent;
    RequestPrefetcher prefetcher;

    // alerts can be shown only once a day
    private static final int alertCoolDown = 1000*60*60*24;
    /**
     * Static holders that are reloaded from the cache right before each comparison, so the cached
     * value, not the field, decides whether an alert shows.
     */
    private static long lastWifiEnabledAlert;
    private static long lastLocationEnabledAlert;
    private static long lastPlayServicesAlert;
    public static final String MANAGE_SETTINGS = "Manage Settings";
    public static final String WIFI_WARNING = "This app works better with wifi enabled";
    public static final String DROP_WARNING = "You can only take Drops if Location data is enabled.";
    public static final String BROWSE_FEED = "Browse Feed";
    public static final String CANCEL_PROMPT = "Cancel";

    /**
     * Settings screen intents shared by every instance; they are only ever passed to
     * startActivity.
     */
    private static final Intent LOCATION_SETTINGS_INTENT = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    private static final Intent WIFI_SETTINGS_INTENT = new Intent(Settings.ACTION_WIFI_SETTINGS);


    /**
     * The cast throws ClassCastException unless an Activity is passed. The feed intent is built
     * once here and serves as the "Browse Feed" target of the location alert.
     */
    public DefensiveChecksHelper(Context context) {
        this.context = (Activity) context;
        feedActivityIntent = FeedActivity.createIntent(this.context);
        this.prefetcher = new RequestPrefetcher(context);
    }

    /**
     * The Wi-Fi check runs only for its possible alert, and its result does not affect the return.
     * Because && short-circuits, location is not checked, and its alert is not shown, when Play
     * services are unavailable.
     */
    public boolean runLocationChecks() {
        isWifiEnabled();
        return isPlayServicesInstalled() && isLocationEnabled();
    }

    public boolean isPlayServicesInstalled() {
        Log.d(LOG_TAG, "Checking isPlayServicesInstalled");
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean available = true;
        // On a user-recoverable error the Play services dialog shows at most once per cooldown. On
        // any other error a toast shows on every call. Both paths return false.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                try {
                    // A stored time that is missing or doesn't parse falls back to 0, which puts
                    // the elapsed time far past the cooldown, so the alert shows.
                    lastPlayServicesAlert = Long.parseLong(prefetcher.getCache(LAST_PLAY_SERVICES_ALERT), 10);
                } catch (NumberFormatException e) {
                    lastPlayServicesAlert = 0;
                }
                long currentTime = new Date().getTime();
                // The cooldown is 86,400,000 ms and the comparison is strict: an alert stored at T
                // shows again at T + 86,400,001 but not at T + 86,400,000.
                if (currentTime - lastPlayServicesAlert > alertCoolDown) {
                    GooglePlayServicesUtil.getErrorDialog(
                            status, (Activity) context, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
                    updateLastAlertTime(LAST_PLAY_SERVICES_ALERT, currentTime);
                }
            } else {
                Toast.makeText(context, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            available =  false;
        }

        return available;
    }

    public boolean isLocationEnabled() {
        Log.d(LOG_TAG, "Checking isLocationEnabled");
        int locationMode = 0;

        // From KitKat on, location state comes from LOCATION_MODE; older releases read the
        // allowed-providers string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.d(LOG_TAG, "Location mode " + locationMode);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Any nonzero mode, meaning some provider is on, counts as enabled.
            if (locationMode != 0) {
                return true;
            } else {
                try {
                    lastLocationEnabledAlert = Long.parseLong(prefetcher.getCache(LAST_LOCATION_ENABLED_ALERT), 10);
                } catch (NumberFormatException e) {
                    lastLocationEnabledAlert = 0;
                }
                long currentTime = new Date().getTime();
                if (currentTime - lastLocationEnabledAlert > alertCoolDown) {
                    showAlert(DROP_WARNING, MANAGE_SETTINGS, LOCATION_SETTINGS_INTENT, BROWSE_FEED, feedActivityIntent);
                    updateLastAlertTime(LAST_LOCATION_ENABLED_ALERT, currentTime);
                }
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list returns false here without any alert; on older
            // releases only the LocationManager path below can alert.
            if (locationProviders == null || locationProviders.isEmpty()) {
                return false;
            }
            Log.d(LOG_TAG, "locationProviders " + locationProviders);

            // The string only has to mention gps or network; the LocationManager then confirms
            // that one of them is actually enabled.
            if (locationProviders.contains(LocationManager.GPS_PROVIDER) || locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                return checkLocationProviders();
            } else {
                return false;
            }

        }
    }

    private boolean checkLocationProviders() {
        LocationManager lm = null;
        boolean gps_enabled = false,network_enabled = false;
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider is queried in its own try, so a failure on one leaves only that flag false
        // and the other is still checked.
        try{
            gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){ex.printStackTrace();}
        try{
            network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){ex.printStackTrace();}

        // Location counts as enabled if either provider is on. This alert shares its cache key and
        // cooldown with the KitKat path.
        if(!gps_enabled && !network_enabled){
            // notify user
            try {
                lastLocationEnabledAlert = Long.parseLong(prefetcher.getCache(LAST_LOCATION_ENABLED_ALERT), 10);
            } catch (NumberFormatException e) {
                lastLocationEnabledAlert = 0;
            }
            long currentTime = new Date().getTime();
            if (currentTime - lastLocationEnabledAlert > alertCoolDown) {
                showAlert(DROP_WARNING, MANAGE_SETTINGS, LOCATION_SETTINGS_INTENT, BROWSE_FEED, feedActivityIntent);
                updateLastAlertTime(LAST_LOCATION_ENABLED_ALERT, currentTime);
            }

            return false;
        }

        return true;
    }

    public boolean isWifiEnabled() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected Wi-Fi network passes. Wi-Fi that is switched on but not connected still
        // goes to the alert path.
        if (mWifi.isConnected()) {
            return true;
        } else {
            try {
                lastWifiEnabledAlert = Long.parseLong(prefetcher.getCache(LAST_WIFI_ENABLED_ALERT), 10);
            } catch (NumberFormatException e) {
                lastWifiEnabledAlert = 0;
            }
            long currentTime = new Date().getTime();
            if (currentTime - lastWifiEnabledAlert > alertCoolDown) {
                // The Cancel button has no intent, so it only closes the dialog.
                showAlert(WIFI_WARNING, MANAGE_SETTINGS, WIFI_SETTINGS_INTENT, CANCEL_PROMPT, null);
                updateLastAlertTime(LAST_WIFI_ENABLED_ALERT, currentTime);
            }
            return false;
        }
    }

    private void showAlert(String message, String positivePrompt, final Intent positiveIntent,
                           String negativePrompt, final Intent negativeIntent) {
        // A null intent makes its button just dismiss the dialog; a non-null one starts that
        // activity from the helper's context.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(positivePrompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveIntent != null) {
                    context.startActivity(positiveIntent);
                }
            }
        });
        dialog.setNegativeButton(negativePrompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeIntent != null) {
                    context.startActivity(negativeIntent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Stores the time as a base-10 string, the form the checks parse back with Long.parseLong(...,
     * 10).
     */
    private void updateLastAlertTime(String alertName, Long currentTime) {
        prefetcher.setCache(alertName, Long.toString(currentTime));
    }
}
