/*
 * Decodes a Drop's local photo off the UI thread at a requested size and caches the decode. It
 * then shows the result in an ImageView if that view still exists.
 * decodeSampledBitmapFromFileSystem downsamples by a power of two. For some shapes it also
 * center-crops and rescales the bitmap before onPostExecute sets it.
 */
package com.soltenor.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.soltenor.client.model.Drop;
import com.soltenor.client.response.OnBitmapProcessed;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BitmapWorkerTask extends AsyncTask<Drop, Void, Bitmap> {
    /**
     * The reference is weak, so a pending decode does not keep a discarded view alive.
     */
    private final WeakReference <ImageView> imageViewReference;
    private String path = "";

    /**
     * Must hold both a height key and a width key. A missing one fails when doInBackground unboxes
     * it.
     */
    private Map<String, Integer> dimensions;

    private LruBitmapCache lruCache;

    public BitmapWorkerTask(ImageView imageView, Map<String, Integer> dimensions, boolean setAttacher) {
        imageViewReference = new WeakReference <ImageView> (imageView);
        this.dimensions = dimensions;
        lruCache = new LruBitmapCache();
    }

    public BitmapWorkerTask(ImageView imageView, Map<String, Integer> dimensions, boolean setAttacher, OnBitmapProcessed ignored) {
        this(imageView, dimensions, setAttacher);
    }

    @Override
    protected Bitmap doInBackground(Drop... params) {
        path = params[0].getLocalPath();
        return decodeSampledBitmapFromFileSystem(
                path, dimensions.get("height"), dimensions.get("width"));
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap means the file did not decode, and the view keeps what it already showed.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public Bitmap decodeSampledBitmapFromFileSystem(String path, int reqWidth, int reqHeight) {
        Bitmap bmp;

        // The cache key joins the path and both requested sizes, so the same file at another size
        // is decoded again.
        String bitmapUrl = path + "?" + "height=" + reqHeight + "&" + "width=" + reqWidth;
        Bitmap bitmapRes = lruCache.getBitmap(bitmapUrl);


        // A hit is returned as stored. The cache holds the uncropped decode, and the crop below
        // runs only after a fresh decode.
        if (bitmapRes != null) {
            bmp = bitmapRes;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            int inSampleSize;

            // Just done to get the image size
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            final int height = options.outHeight;
            final int width = options.outWidth;

            inSampleSize = BitmapUtils.calculateInSampleSize(height, width, reqWidth, reqHeight);

            Log.d("sample size is ", inSampleSize + " " + reqHeight + " " + reqWidth);

            // Decode the bitmap with inSampleSize set
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;


            bmp = BitmapFactory.decodeFile(path, options);
            if (bmp != null) {
                lruCache.putBitmap(bitmapUrl, bmp);
            } else {
                return null;
            }

            int bmpHeight = bmp.getHeight();
            int bmpWidth = bmp.getWidth();

            // Landscape bitmaps are returned without cropping. So is any bitmap when reqWidth is
            // not greater than reqHeight.
            if ((bmpWidth > bmpHeight) || reqWidth <= reqHeight) { //horizontal photos
                return bmp;
            }

            //Scale vertical photos
            float aspectRatio = reqWidth * 1.0f / reqHeight;

            // A photo narrower than the target keeps its whole width.
            float newWidth = Math.min(bmpWidth, bmpHeight / aspectRatio);
            // Example with reqWidth 800 and reqHeight 400: the aspect ratio is 2, and a 600x1000
            // bitmap gives newWidth min(600, 500) = 500 and deltaWidth 100.
            float deltaWidth = bmpWidth - newWidth;

            // Half of the removed width comes off each side, so left is 50 in that example and the
            // crop stays centered.
            int left = (int)deltaWidth / 2;
            Bitmap croppedBitmap = Bitmap.createBitmap(bmp, left, 0, (int)newWidth, bmpHeight);
            // The target is reqHeight wide and reqWidth tall, so the 500x1000 crop becomes 400x800
            // and keeps its 1:2 shape.
            bmp = Bitmap.createScaledBitmap(croppedBitmap, reqHeight, reqWidth, false);
        }
        return bmp;
    }
}
