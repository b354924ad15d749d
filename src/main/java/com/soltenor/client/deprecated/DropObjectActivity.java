/*
 * Opens the camera as soon as the activity is first created and asks it to write the photo into a
 * new MediaStore image entry, whose URI is kept in a static field. When the camera returns
 * successfully, an AsyncTask decodes a bounded bitmap from that URI off the main thread and shows
 * it. Meanwhile two caption editors mirror their text into overlay labels through
 * CaptionTextWatcher. Cancelling the camera, or pressing the drop button, starts MainActivity.
 */
package com.soltenor.client.deprecated;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenor.client.R;
import com.soltenor.client.utils.BitmapUtils;
import com.soltenor.client.utils.CaptionTextWatcher;

import java.io.IOException;

public class DropObjectActivity extends ActionBarActivity {
    private static final String LOG_TAG = DropObjectActivity.class.getCanonicalName();
    /**
     * Matched in onActivityResult to tell the camera's result apart from any other.
     */
    private static final int IMAGE_CAPTURE_REQUEST_CODE = 1;
    /**
     * Because it is static, onActivityResult on any instance reads the URI stored by the instance
     * that launched the camera. It is null before the first launch.
     */
    private static Uri photoUri;
    private ImageView dropImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_object);
        Log.d(LOG_TAG, "DropObjectActivity onCreate");
        setUp();
        // A recreated instance keeps the stored URI, as its camera is already open. It is null
        // when no camera app is available.
        if (savedInstanceState == null) {
            photoUri = dispatchImageCaptureIntent();
        }
    }

    /**
     * Each caption EditText gets a CaptionTextWatcher bound to its own TextView, so typing in the
     * top or bottom editor updates the matching label.
     */
    private void setUp() {
        Log.d(LOG_TAG, "setUp");
        // Set up the imageview
        dropImage = (ImageView) findViewById(R.id.photo_image);
        // Set up captions
        TextView topText = (TextView) findViewById(R.id.top_text);
        EditText topEditText = (EditText) findViewById(R.id.top_text_edit);
        topEditText.addTextChangedListener(new CaptionTextWatcher(topText));
        TextView bottomText = (TextView) findViewById(R.id.bottom_text);
        EditText bottomEditText = (EditText) findViewById(R.id.bottom_text_edit);
        bottomEditText.addTextChangedListener(new CaptionTextWatcher(bottomText));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drop_object, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the URI the camera should write to, or null when no activity handles
     * ACTION_IMAGE_CAPTURE; in that case only a toast is shown and nothing is launched.
     */
    private Uri dispatchImageCaptureIntent() {
        Log.d(LOG_TAG, "dispatchImageCaptureIntent");
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
            // Inserting empty ContentValues creates a new row in external images and returns its
            // content URI. That URI is passed as EXTRA_OUTPUT, so the photo is written there
            // rather than returned in the result intent.
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Log.d(LOG_TAG, "Image will be saved to:\n" + uri);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(imageCaptureIntent, IMAGE_CAPTURE_REQUEST_CODE);
        } else {
            Toast.makeText(this, "Camera unavailable", Toast.LENGTH_LONG).show();
        }
        return uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        Log.d(LOG_TAG, "onActivityResult()");
        // The returned intent is not read; the photo is taken from photoUri. RESULT_OK with a null
        // URI falls through to the error toast.
        if (requestCode == IMAGE_CAPTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && photoUri != null) {
                // A new task is built for each result, because an AsyncTask instance can be
                // executed only once.
                DownloadImageAsyncTask downloadTask = new DownloadImageAsyncTask();
                downloadTask.execute(photoUri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(LOG_TAG, "User cancelled taking picture.");
                // This activity is not finished, so it stays on the back stack beneath
                // MainActivity.
                Intent intent = MainActivity.createIntent(this);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Error getting image from camera", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only shows a toast and returns to MainActivity; no photo or caption data is put into the
     * intent.
     */
    public void onDropButtonClick(View view) {
        Log.d(LOG_TAG, "Registered Drop click");
        Toast.makeText(this, "Registered Drop click", Toast.LENGTH_LONG).show();
        Intent intent = MainActivity.createIntent(this);
        startActivity(intent);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DropObjectActivity.class);
        return intent;
    }

    /**
     * Decodes the photo on a background thread and hands it to dropImage on the main thread.
     */
    class DownloadImageAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
        private Uri uri;

        @Override
        protected void onPreExecute() {
        }

        protected Bitmap doInBackground(Uri... params) {
            Log.d(LOG_TAG, "DownloadImageAsyncTask - doInBackground");
            // Only the first URI is used. It is kept in a field so onPostExecute can label the
            // image with it.
            uri = params[0];
            Bitmap result = null;
            try {
                // The bitmap is decoded with the bounds 200 and 100. An IOException while opening
                // or decoding leaves the result null, which onPostExecute skips.
                result = BitmapUtils.decodeBitmapBounded(BitmapUtils.getInputStream(DropObjectActivity.this, uri), 200, 100);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error reading bitmap", e);
            }
            return result;
        }

        protected void onPostExecute(Bitmap result) {
            Log.d(LOG_TAG, "DownloadImageAsyncTask - onPostExecute");
            if (result != null) {
                dropImage.setImageBitmap(result);
                // The URI's last path segment becomes the image's content description.
                dropImage.setContentDescription(uri.getLastPathSegment());
            }
        }
    }
}
