/*
 * Uploads a captured photo and its details to a server as one multipart POST, off the UI thread.
 * doInBackground reads the fields from the single JSONObject argument, downsamples the photo into
 * a JPEG in a temporary file and attaches it. It returns the buffered response, or null if any
 * step throws. onPostExecute then runs on the UI thread and toasts the outcome. On success it
 * passes the parsed Drop to the activity and the optional OnDropAdded delegate; on failure it
 * tells the activity. Both phases delete the temporary file when they finish.
 */
package com.soltenor.client.query;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.soltenor.client.ImageCaptureActivity;
import com.soltenor.client.model.Drop;
import com.soltenor.client.response.OnDropAdded;
import com.soltenor.client.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PostDropAsyncTask extends AsyncTask<JSONObject, Void, HttpResponse> {
    private static final String LOG_TAG = PostDropAsyncTask.class.getSimpleName();

    private ImageCaptureActivity activity;
    private SharedPreferences preferences;
    private OnDropAdded delegate;

    /**
     * Temporary JPEG of the downsampled photo. doInBackground sets it and onPostExecute reads it
     * again, so the two phases share this field.
     */
    private File tmpPhoto;

    public PostDropAsyncTask(ImageCaptureActivity activity, OnDropAdded delegate) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("text", Context.MODE_PRIVATE);
        this.delegate = delegate;
    }

    @Override
    protected HttpResponse doInBackground(JSONObject... params) {
        // Only the first argument is used. If it lacks any key read below, getString throws and
        // the task ends with a null result.
        JSONObject obj = params[0];
        try {
            File f = new File(obj.getString("photoPath"));
            // The parent path, "tmp" and the file name are joined with no separator, so /a/b/c.jpg
            // gives /a/btmpc.jpg.
            tmpPhoto = new File(f.getParent() + "tmp" + f.getName());

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(obj.getString("url"));

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("token", obj.getString("token"));
            entityBuilder.addTextBody("latitude", obj.getString("latitude"));
            entityBuilder.addTextBody("longitude", obj.getString("longitude"));
            entityBuilder.addTextBody("place", obj.getString("place"));
            entityBuilder.addTextBody("caption", obj.getString("caption"));
            entityBuilder.addTextBody("privacy", obj.getString("sharingPermission"));
            entityBuilder.addTextBody("localPath", obj.getString("photoPath"));

            String photoPath = obj.getString("photoPath");
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first pass reads only the dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);

            // For a 4000x3000 photo the factor doubles while half of each side, divided by it,
            // still exceeds 640. 1500 and 2000 pass at 1, 750 and 1000 pass at 2, and 375 fails at
            // 4, so the factor is 4 and the bitmap decodes at about 1000x750.
            int sampleSize = BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, 640, 640);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            // If the file cannot be decoded this is null, the next call throws, and the task gives
            // a null result.
            Bitmap myBitmap = BitmapFactory.decodeFile(photoPath, options);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Re-encodes at JPEG quality 100, so only the downsampling makes the upload smaller.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            bos.flush();
            bos.close();

            FileOutputStream fos = new FileOutputStream(tmpPhoto);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            // A portrait bitmap is sent as TOP_BOTTOM and square or landscape ones as LEFT_RIGHT.
            // Only the enum's name string goes to the server.
            if (myBitmap.getWidth() < myBitmap.getHeight()) {
                entityBuilder.addTextBody("orientation", GradientDrawable.Orientation.TOP_BOTTOM.name());
            } else {
                entityBuilder.addTextBody("orientation", GradientDrawable.Orientation.LEFT_RIGHT.name());
            }

            if (tmpPhoto != null) {
                entityBuilder.addBinaryBody("media", tmpPhoto);
            }

            HttpEntity entity = entityBuilder.build();
            httpPost.setEntity(entity);

            // This blocks the background thread. Network errors are caught below and give a null
            // result. The body is read here too, so onPostExecute reads it from memory.
            HttpResponse response = httpClient.execute(httpPost);
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after both success and failure, so the temporary file is already deleted
            // when onPostExecute runs.
            deleteTempPhoto();
        }
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // The upload failed before a response was received
        if (httpResponse == null) {
            Toast.makeText(activity, "Drop add failed", Toast.LENGTH_SHORT).show();
            activity.savingFailed(tmpPhoto);
            return;
        }
        HttpEntity httpEntity = httpResponse.getEntity();
        try {
            // The body, already read in the background, is parsed before the status check so a
            // failure body can be logged. A non-JSON body throws and skips both branches.
            String result = EntityUtils.toString(httpEntity);

            JSONObject obj = new JSONObject(result);
            // Only status 200 counts as success. Any other status with a JSON body takes the
            // failure branch.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                Toast.makeText(activity, "Drop added", Toast.LENGTH_SHORT).show();
                Drop drop = Drop.getFromJson(obj);

                activity.syncLocalDrop(drop);

                // The delegate is optional, but the activity is synced either way.
                if (delegate != null) {
                    delegate.onDropAdded(drop);
                }
            } else {
                Toast.makeText(activity, "Drop add failed", Toast.LENGTH_SHORT).show();
                activity.savingFailed(tmpPhoto);

                Log.d(LOG_TAG, result);
            }
        } catch (Exception e) {
            // A body that fails to parse only prints the stack trace, so the user sees no toast.
            e.printStackTrace();
        } finally {
            deleteTempPhoto();
        }
    }

    /**
     * Called from both phases. Deleting a file that no longer exists has no effect.
     */
    private void deleteTempPhoto() {
        if (tmpPhoto != null) {
            tmpPhoto.delete();
        }
    }
}
