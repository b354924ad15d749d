/*
 * Exercises the older screens under Robolectric: the push receiver, DropObjectActivity,
 * MainActivity's grid with ImageFullscreenActivity, and ImageCaptionInputFragment. It uses
 * ServerTest's server where drops are needed. Handlers such as a camera or content streams are
 * registered through shadows before the activity that looks for them is built. Each test then
 * checks which screen the activity starts next.
 */
package com.soltenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltenor.client.deprecated.DropObjectActivity;
import com.soltenor.client.deprecated.ImageCaptionInputFragment;
import com.soltenor.client.deprecated.ImageFullscreenActivity;
import com.soltenor.client.deprecated.MainActivity;
import com.soltenor.client.utils.CustomBroadcastReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RetiredTest extends ServerTest {

    private static String nextScreen(Activity activity) {
        // Consumes the next started activity and returns its class name; it throws if none was
        // started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void openingAPushNotificationOpensTheFeed() throws Exception {
        String data = new JSONObject().put("alert", "ann dropped at Coit Tower").toString();
        // The payload travels in com.parse.Data. Setting the package routes the broadcast to the
        // app's own receiver, and idling the main looper runs it, which posts exactly one
        // notification.
        context().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context().getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Parse opens the activity through a TaskStackBuilder, whose startActivitiesAsUser call
        // Robolectric does not record: the context it is given records it.
        final List<Intent> opened = new ArrayList<Intent>();
        Context launcher = new ContextWrapper(context()) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, android.os.UserHandle user) {
                opened.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        // onReceive is called directly with the OPEN action. The last intent of the started stack
        // is the screen on top, which must be the feed.
        new CustomBroadcastReceiver().onReceive(launcher, new Intent("com.parse.push.intent.OPEN")
                .setPackage(context().getPackageName()).putExtra("com.parse.Data", data));
        assertEquals(FeedActivity.class.getName(), opened.get(opened.size() - 1).getComponent().getClassName());
    }

    @Test
    public void dropObjectScreenTakesAPictureWithCaptions() throws Exception {
        // No camera activity is registered yet, so setup shows a toast, and the drop button
        // returns to MainActivity.
        DropObjectActivity noCamera = Robolectric.setupActivity(DropObjectActivity.class);
        assertEquals("Camera unavailable", ShadowToast.getTextOfLatestToast());
        noCamera.onDropButtonClick(null);
        assertEquals(MainActivity.class.getName(), nextScreen(noCamera));

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        // Registering a handler for ACTION_IMAGE_CAPTURE lets the next activity start the camera
        // for a result. EXTRA_OUTPUT gives the URI where the picture is read from.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, capture);
        ActivityController<DropObjectActivity> controller = Robolectric.buildActivity(DropObjectActivity.class).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri photo = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Turned while the camera is open: no second camera starts, and the first picture arrives.
        DropObjectActivity activity = controller.recreate().get();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A 400 by 300 bitmap is encoded as JPEG and registered as the stream behind the output
        // URI, so loading the picture reads these bytes.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(context().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        ImageView image = (ImageView) activity.findViewById(R.id.photo_image);
        // The image's content description is set to the file name once the picture is shown.
        waitFor("the picture", () -> photo.getLastPathSegment().equals(image.getContentDescription()));
        assertTrue(image.getDrawable() != null);

        ((EditText) activity.findViewById(R.id.top_text_edit)).setText("Top line");
        ((EditText) activity.findViewById(R.id.bottom_text_edit)).setText("Bottom line");
        // Text typed in the edit fields is mirrored into the overlay text views.
        assertEquals("Top line", ((TextView) activity.findViewById(R.id.top_text)).getText().toString());
        assertEquals("Bottom line", ((TextView) activity.findViewById(R.id.bottom_text)).getText().toString());

        // A cancelled capture returns to MainActivity.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void mainGridShowsOwnDropsAndOpensOneFullScreen() throws Exception {
        JSONObject ann = signUp("ann", "+14155550001");
        // ann's two drops differ in privacy, yet both appear in her own grid.
        postDrop(ann, "pl2", "tower view", "ONLY_ME");
        postDrop(ann, "pl1", "ferry clock", "WORLD");
        storeUser(ann);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) main.findViewById(R.id.list);
        waitFor("the grid", () -> grid.getChildCount() == 2);
        waitFor("the thumbnails", () -> ((ImageView) grid.getChildAt(0)).getDrawable() != null);

        grid.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageFullscreenActivity.class.getName(), open.getComponent().getClassName());
        ImageFullscreenActivity full = Robolectric.buildActivity(ImageFullscreenActivity.class, open).setup().get();
        String caption = ((TextView) full.findViewById(R.id.full_drop_caption)).getText().toString();
        // The test does not fix the grid order, so either caption is accepted.
        assertTrue(caption.equals("tower view") || caption.equals("ferry clock"));
        assertEquals("ann", ((TextView) full.findViewById(R.id.full_drop_author)).getText().toString());
        assertEquals("0", ((TextView) full.findViewById(R.id.full_drop_likes)).getText().toString());
        assertTrue(((TextView) full.findViewById(R.id.full_current_place)).getText().length() > 0);
        assertTrue(((TextView) full.findViewById(R.id.full_drop_time)).getText().length() > 0);
        ImageView image = (ImageView) full.findViewById(R.id.full_drop_image);
        waitFor("the full image", () -> image.getDrawable() != null);

        // The start button leads to ImageCaptureActivity, and the feed button leads to
        // FeedActivity.
        main.onDropStartButtonClick(null);
        assertEquals(ImageCaptureActivity.class.getName(), nextScreen(main));
        main.onFeedClick(null);
        assertEquals(FeedActivity.class.getName(), nextScreen(main));

        server.stop();
        Robolectric.setupActivity(MainActivity.class);
        // With the server stopped, the load fails, and its dialog must no longer be showing.
        waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void captionInputFragmentShowsItsField() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ImageCaptionInputFragment fragment = new ImageCaptionInputFragment();
        // commitNow attaches the fragment at once, so its view exists for the check that follows:
        // the root is an EditText hinted "Caption".
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("Caption", ((EditText) fragment.getView()).getHint().toString());
    }
}
