/*
 * Shows one drop full screen. The drop arrives as a JSON string in an intent extra; onCreate
 * parses it, then reads the stored user and sends the visitor to the splash screen if there is
 * none. For a signed-in user it binds the time, author, caption, like count, place and like-heart
 * state, then loads the photo. The photo comes from the drop's local file through BitmapWorkerTask
 * when that file exists, and otherwise from a server URL sized to the screen. Downloaded bitmaps
 * are cached in an LruBitmapCache owned by this activity.
 */
package com.soltenor.client.deprecated;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.soltenor.client.R;
import com.soltenor.client.app.AppController;
import com.soltenor.client.model.Drop;
import com.soltenor.client.model.User;
import com.soltenor.client.utils.BitmapWorkerTask;
import com.soltenor.client.utils.ImageDimensionHelper;
import com.soltenor.client.utils.LoginHelper;
import com.soltenor.client.utils.LruBitmapCache;
import com.soltenor.client.utils.UserHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageFullscreenActivity extends Activity {
    private static final String LOG_TAG = ImageFullscreenActivity.class.getCanonicalName();
    private TouchCustomNetworkImageView dropImage;
    private TextView likeCountView;
    private ImageView likeHeart;
    private TextView author;
    private TextView time;
    private ImageView timeIcon;
    private TextView caption;
    private User currentUser;
    private int dropPosition;
    private Drop drop;
    private TextView currentPlace;
    // Volley
    private ImageLoader mImageLoader;
    /**
     * Created in onCreate, so its cached bitmaps are shared only between loads made by this
     * instance.
     */
    private LruBitmapCache lruCache;
    /**
     * The private "text" preferences file from which UserHelper reads the signed-in user.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);
        preferences = this.getSharedPreferences("text", Context.MODE_PRIVATE);
        lruCache = new LruBitmapCache();
        // parseIntent must run before setUp and populateDropData, which both read drop. A JSON
        // error is only printed.
        try {
            parseIntent(getIntent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If user has NOT logged in, send to splash and then finish this activity
        currentUser = null;
        // Any exception while reading the user is treated the same as having no user.
        try {
            currentUser = UserHelper.getUserFromPreferences(preferences);
        } catch (Exception e) {
            Log.d(LOG_TAG, "user does not exist");
        }
        if (currentUser == null) {
            LoginHelper.sendToSplash(this);
            // Finishing after starting the splash screen keeps this activity off the back stack.
            finish();
        } else {
            setUp();
            populateDropData();
        }
    }

    private void setUp() {
        time = (TextView) findViewById(R.id.full_drop_time);
        author = (TextView) findViewById(R.id.full_drop_author);
        caption = (TextView) findViewById(R.id.full_drop_caption);
        likeCountView = (TextView) findViewById(R.id.full_drop_likes);
        likeHeart = (ImageView) findViewById(R.id.full_like_heart);
        currentPlace = (TextView) findViewById(R.id.full_current_place);
        // The heart icon reflects whether the current user has already upvoted this drop.
        if (drop.userHasUpvoted()) {
            likeHeart.setImageResource(R.drawable.ico_likes_on);
        } else {
            likeHeart.setImageResource(R.drawable.ico_likes_off);
        }
        timeIcon = (ImageView) findViewById(R.id.full_icon_time);
        // The Volley image loader comes from the shared AppController and is fetched at most once
        // per instance.
        if (mImageLoader == null) {
            mImageLoader = AppController.getInstance().getImageLoader();
        }
        dropImage = (TouchCustomNetworkImageView) findViewById(R.id.full_drop_image);
    }

    private void populateDropData() {
        // DateUtils renders the creation time relative to now at minute resolution and switches to
        // an absolute date once the gap exceeds a week.
        String timeAgo = (String) DateUtils.getRelativeDateTimeString(this, drop.getCreatedAt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        time.setText(timeAgo);
        author.setText(drop.getUser().getUsername());
        caption.setText(drop.getCaption());
        likeCountView.setText(Integer.toString(drop.getDropLikes().size()));
        currentPlace.setText(drop.getPlace().getName());
        String photoLink = drop.getPhotoLink();
        Log.d(LOG_TAG, "photoLink " + photoLink);
        // Only drops whose orientation string equals the enum name LEFT_RIGHT are switched to
        // FIT_CENTER; others keep the layout's scale type.
        if (drop.getOrientation() != null && drop.getOrientation().equals(GradientDrawable.Orientation.LEFT_RIGHT.name())) {
            dropImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Screen-based sizes under the keys "height" and "width", used by both the local and the
        // network path.
        final Map<String, Integer> dimens = ImageDimensionHelper.getDimensions(this);
        // First try loading local version
        boolean localPathExists = false;
        // localPathExists ends up true only when a local path is set and names an existing regular
        // file; in every other case the network branch below runs.
        if (drop.getLocalPath() != null) {
            localPathExists = true; // Will reset if needed below
            File f = new File(drop.getLocalPath());
            if (f.exists() && !f.isDirectory()) {
                BitmapWorkerTask task = new BitmapWorkerTask(dropImage, dimens, false, null);
                task.execute(drop);
            } else
                // If local path provided but not exists, try loading from networked version
            {
                Log.d(LOG_TAG, "Local path for " + drop.getObjectId() + " invalid.");
                localPathExists = false;
            }
        }
        // If either local path doesn't exist or file not found, then download from server.
        if (!localPathExists) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap myBitmap = null;
                    try {
                        // The URL is built from the screen's height and width and doubles as the
                        // cache key, so the same drop requested at another size gets its own
                        // entry.
                        String burl = drop.getCustomDimenUrl(dimens.get("height"), dimens.get("width"));
                        myBitmap = lruCache.getBitmap(burl);
                        // Only a cache miss opens an HTTP connection. A decode that returns null
                        // is not cached, so a later load retries the download.
                        if (myBitmap == null) {
                            URL url = new URL(burl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            myBitmap = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            if (myBitmap != null) {
                                lruCache.putBitmap(burl, myBitmap);
                            }
                        }
                    } catch (MalformedURLException e) {
                        // Either failure is printed and leaves myBitmap null, which onPostExecute
                        // logs instead of setting it on the view.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return myBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    if (bmp == null) {
                        Log.d(LOG_TAG, "bitmap bmp is null");
                    } else {
                        dropImage.setImageBitmap(bmp);
                    }
                }
            }.execute();
        }
    }

    /**
     * A missing or null drop extra sets drop to null. The position is read only when its extra is
     * present, with -1 as the default, so otherwise dropPosition keeps its field value of 0.
     */
    private void parseIntent(Intent intent) throws JSONException {
        String extraKey = getString(R.string.local_drop_intent_extra);
        if (intent.hasExtra(extraKey) && intent.getStringExtra(extraKey) != null) {
            String dropString = intent.getStringExtra(extraKey);
            JSONObject jsonObj = new JSONObject(dropString);
            drop = Drop.getFromJson(jsonObj);
        } else {
            drop = null;
        }
        String extraPosition = getString(R.string.local_drop_intent_position);
        if (intent.hasExtra(extraPosition)) {
            dropPosition = intent.getIntExtra(extraPosition, -1);
        }
    }

    /**
     * Callers must add the drop JSON under local_drop_intent_extra, as MainActivity's thumbnail
     * handler does.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ImageFullscreenActivity.class);
        return intent;
    }
}
