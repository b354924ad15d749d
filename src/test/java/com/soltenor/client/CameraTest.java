/*
 * Robolectric tests of the camera screen against the test server: the camera, flash and focus
 * controls, the checks for wifi, location and a logged-in user, an ended session, place search,
 * reviewing and captioning a picture, posting a drop, and the sharing-permission spinner.
 * setUpDevice gives every test two cameras, a last GPS fix, connected wifi, high-accuracy location
 * and a stored signed-up user, and each test changes one of these to reach its case. Private
 * fields of the activity and its views are read with ReflectionHelpers, and the main looper is
 * idled to run delayed UI work.
 */
package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltenor.client.model.User;
import com.soltenor.client.utils.DefensiveChecksHelper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends ServerTest {
    /**
     * The stored user, whose session token the tests use to query the server directly.
     */
    private User user;

    @Before
    public void setUpDevice() throws Exception {
        ShadowCamera.clearCameraInfo();
        // Camera ids 0 and 1 get facing values 0 and 1, Camera.CameraInfo's back and front, so
        // switching cameras has two to move between.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Last known GPS fix stamped with the current time; the screen's nearest-place lookup
        // starts from it, and placesFillTheBoxAndTypingSearches expects Ferry Building.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7950);
        here.setLongitude(-122.3940);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Reports wifi as connected so that the screen shows no wifi warning.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // High-accuracy mode counts as location being on, so there is no location warning and
        // dropping is allowed.
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Storing the user makes the camera screen treat the device as logged in instead of
        // sending it back to login.
        user = storeUser(signUp("ann", "+14155550001"));
    }

    private static void setLocationMode(int mode) {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /** Opens the camera screen and waits until the nearest place fills the place box. */
    private ImageCaptureActivity openCamera() throws Exception {
        ImageCaptureActivity activity = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        AutoCompleteTextView place = (AutoCompleteTextView) activity.findViewById(R.id.autocomplete);
        // The nearest place arrives over the network, so the box fills some time after setup
        // returns.
        waitFor("the nearest place", () -> place.getText().length() > 0);
        return activity;
    }

    /**
     * A small JPEG of one solid colour, enough for the screen to decode and show as the snapped
     * picture.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2B9464);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Tells which drawable resource the button is showing, used to check the flash icon.
     */
    private static int imageOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Single-pointer event with no meta state; every event of one gesture must share the same
     * downTime.
     */
    private static MotionEvent touch(long downTime, long time, int action, float x, float y) {
        return MotionEvent.obtain(downTime, time, action, x, y, 0);
    }

    @Test
    public void cameraScreenControlsWork() throws Exception {
        ImageCaptureActivity activity = openCamera();
        // Reads the camera the activity opened from its private field camera.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Parameters params = camera.getParameters();
        // Declares off and on as the supported flash modes so that the toggle has exactly two
        // modes to move between.
        ReflectionHelpers.callInstanceMethod(shadowOf(params), "setSupportedFlashModes",
                ReflectionHelpers.ClassParameter.from(String[].class, new String[] {"off", "on"}));
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        ImageButton flash = (ImageButton) activity.findViewById(R.id.flash_button);
        // Each press moves off to on or on to off, updating both the camera parameter and the
        // button icon.
        activity.switchFlashMode(flash);
        assertEquals(R.drawable.ico_flash_on, imageOf(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        activity.switchFlashMode(flash);
        assertEquals(R.drawable.ico_flash_off, imageOf(flash));

        // Each switch opens the other camera: first from 0 to 1, then back to 0.
        activity.switchCameras(null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.switchCameras(null);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        View controls = activity.findViewById(R.id.controls_layout);
        Object drawing = activity.findViewById(R.id.drawing_surface);
        // A tap at (300, 400) on the controls layer focuses there: the focus square is showing
        // after 500 ms and gone after another 1000 ms.
        long t = SystemClock.uptimeMillis();
        controls.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 300, 400));
        controls.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 300, 400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue((Boolean) ReflectionHelpers.getField(drawing, "haveTouch"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse((Boolean) ReflectionHelpers.getField(drawing, "haveTouch"));

        t = SystemClock.uptimeMillis();
        // A leftward drag from x 600 to 300 is read as a swipe and opens the feed straight away,
        // without idling the looper.
        controls.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 600, 400));
        controls.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 450, 400));
        controls.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, 300, 400));
        Intent swiped = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), swiped.getComponent().getClassName());
        // The feed button opens the same screen as the swipe.
        activity.onFeedButtonClick(null);
        assertEquals(FeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutUserWifiOrLocationTheScreenPromptsAndRefuses() throws Exception {
        // Location is off and wifi disconnected before the screen opens, so both warnings appear
        // during creation.
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ImageCaptureActivity activity = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        List<String> prompts = new ArrayList<String>();
        // Collects the message of every dialog shown, in the order they were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            prompts.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        // The wifi warning comes first, then the location one.
        assertEquals(Arrays.asList(DefensiveChecksHelper.WIFI_WARNING, DefensiveChecksHelper.DROP_WARNING), prompts);
        // Capturing is refused with a toast while location is off.
        activity.captureImage(null);
        assertEquals("Location must be enabled to Drop", ShadowToast.getTextOfLatestToast());

        // Clearing the preferences removes the stored user; create alone is enough for the screen
        // to finish and start the splash screen.
        context().getSharedPreferences("text", Context.MODE_PRIVATE).edit().clear().commit();
        ActivityController<ImageCaptureActivity> noUser = Robolectric.buildActivity(ImageCaptureActivity.class).create();
        assertTrue(noUser.get().isFinishing());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(noUser.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEndedSessionSendsBackToLoginLoggedOut() throws Exception {
        // Ends the session on the server directly, so the token the device still holds is no
        // longer valid.
        http("POST", "/logout", new JSONObject().put("token", user.getSessionToken()).toString(), null);
        ImageCaptureActivity activity = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
        // The screen's next call with that token fails, and a splash intent carrying an
        // invalid_session extra is started through the application, so the test watches the
        // application rather than the activity.
        waitFor("the login screen", () -> {
            Intent next = shadowOf(activity.getApplication()).peekNextStartedActivity();
            return next != null && next.hasExtra("invalid_session");
        });
        Intent relogin = shadowOf(activity.getApplication()).getNextStartedActivity();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, relogin).setup().get();
        // Opening that intent shows login again, and the stored user has been removed.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_fields).getVisibility());
        assertFalse(context().getSharedPreferences("text", Context.MODE_PRIVATE).contains("user"));
    }

    @Test
    public void placesFillTheBoxAndTypingSearches() throws Exception {
        ImageCaptureActivity activity = openCamera();
        AutoCompleteTextView place = (AutoCompleteTextView) activity.findViewById(R.id.autocomplete);
        // The place nearest to the seeded GPS fix.
        assertEquals("Ferry Building", place.getText().toString());

        ((android.widget.Filterable) place.getAdapter()).getFilter().filter("tower");
        // Runs the box's filter directly, as typing tower would, and waits for the search to
        // return a single match.
        waitFor("the search", () -> place.getAdapter().getCount() == 1);
        assertEquals("Coit Tower", place.getAdapter().getItem(0));
        place.showDropDown();
        // The drop-down is the private field mPopup; idling lets it lay out its rows before the
        // click.
        ListPopupWindow popup = ReflectionHelpers.getField(place, "mPopup");
        shadowOf(Looper.getMainLooper()).idle();
        // Picking Coit Tower is remembered, so a fresh camera screen fills the box with it instead
        // of the nearest place.
        popup.performItemClick(0);

        activity = openCamera();
        assertEquals("Coit Tower", ((TextView) activity.findViewById(R.id.autocomplete)).getText().toString());
    }

    @Test
    public void aPictureIsReviewedCaptionedAndUndone() throws Exception {
        ImageCaptureActivity activity = openCamera();
        // Feeds a JPEG straight to the capture callback, as if the shutter had fired; the screen
        // then shows the picture and the post-capture controls and hides the capture button.
        activity.jpegCallback.onPictureTaken(jpeg(), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snapped_drop_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.post_capture_controls_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.capture_button).getVisibility());

        View caption = activity.findViewById(R.id.caption_edit_text);
        // The caption button shows the caption field.
        activity.onCaptionButtonClick(null);
        assertEquals(View.VISIBLE, caption.getVisibility());
        activity.onCaptionButtonClick(null);
        // Hidden again by hand so that the double tap below is checked on its own.
        caption.setVisibility(View.GONE);
        View controls = activity.findViewById(R.id.controls_layout);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point on the controls count as a double tap and show
        // the caption field.
        controls.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 300, 400));
        controls.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_UP, 300, 400));
        controls.dispatchTouchEvent(touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, 300, 400));
        controls.dispatchTouchEvent(touch(t + 100, t + 130, MotionEvent.ACTION_UP, 300, 400));
        assertEquals(View.VISIBLE, caption.getVisibility());

        // Undo finishes after a delay; after a second, the capture button is back and the picture
        // and its controls are hidden.
        activity.onUndoButtonClick(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.post_capture_controls_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.snapped_drop_image).getVisibility());
    }

    @Test
    public void aDropIsPostedAndShownFirstInTheFeed() throws Exception {
        ImageCaptureActivity activity = openCamera();
        activity.jpegCallback.onPictureTaken(jpeg(), null);
        ((TextView) activity.findViewById(R.id.caption_edit_text)).setText("Fog over the bay");
        ((Spinner) activity.findViewById(R.id.sharing_permission_spinner)).setSelection(1);
        // Posts the picture with its caption and the permission at position 1; success is
        // announced by a toast.
        activity.onDropButtonClick(null);
        waitFor("the drop", () -> "Drop added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject feed = new JSONObject(http("GET", "/drops/user", null, user.getSessionToken()));
        // The drop is first in the list under key pl1 of placeMap, with its caption as sent and
        // the permission at position 1 stored as FRIENDS.
        JSONObject drop = feed.getJSONObject("placeMap").getJSONArray("pl1").getJSONObject(0);
        assertEquals("Fog over the bay", drop.getString("Caption"));
        assertEquals("FRIENDS", drop.getString("Privacy"));

        activity.onFeedButtonClick(null);
        FeedActivity feedActivity = Robolectric.buildActivity(FeedActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The feed loads over the network, so the test polls until the caption appears, then
        // checks that the place name is shown too.
        waitFor("the feed", () -> shadowOf(feedActivity.getWindow().getDecorView()).innerText().contains("Fog over the bay"));
        assertTrue(shadowOf(feedActivity.getWindow().getDecorView()).innerText().contains("Ferry Building"));

        ImageCaptureActivity second = openCamera();
        second.jpegCallback.onPictureTaken(jpeg(), null);
        ((TextView) second.findViewById(R.id.autocomplete)).setText("Nowhere Land");
        second.onDropButtonClick(null);
        assertEquals("Could not add location to Picture", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new JSONObject(http("GET", "/drops/user", null, user.getSessionToken()))
                .getJSONObject("placeMap").getJSONArray("pl1").length());

        // A new picture with a known place, but the server is stopped first, so the upload fails
        // with its own toast.
        second.jpegCallback.onPictureTaken(jpeg(), null);
        ((TextView) second.findViewById(R.id.autocomplete)).setText("Ferry Building");
        server.stop();
        second.onDropButtonClick(null);
        waitFor("the failed drop", () -> "Drop add failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void permissionSpinnerShowsPermissionsAndRemembersChoice() throws Exception {
        ImageCaptureActivity activity = openCamera();
        Spinner spinner = (Spinner) activity.findViewById(R.id.sharing_permission_spinner);
        // Three permissions; position 2 is shown as the label Only Me.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Only Me", ((TextView) spinner.getAdapter().getView(2, null, spinner)).getText().toString());
        spinner.setSelection(2);
        // Idling lets the selection listener run and save the choice before the next screen opens.
        shadowOf(Looper.getMainLooper()).idle();

        activity = openCamera();
        spinner = (Spinner) activity.findViewById(R.id.sharing_permission_spinner);
        // The new screen restores the saved choice, and the selected item is the name ONLY_ME
        // rather than its label.
        assertEquals("ONLY_ME", spinner.getSelectedItem());
    }
}
