package com.soltenor.client.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Static bitmap helpers. The private constructor prevents instances.
 */
public final class BitmapUtils {
    private static final int STREAM_BUFFER_SIZE = 65536;

    private BitmapUtils() {}

    /**
     * Returns a power of two that keeps both decoded sides at least as large as requested. It
     * returns 1 if either request is zero or less, or the source is not larger on both sides.
     * Example: 2000x1500 against 640x640 has halves 1000x750, giving 2 and a 1000x750 decode.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight,
                                            int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (reqHeight > 0 && reqWidth > 0 && srcHeight > reqHeight && srcWidth > reqWidth) {
            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
        if (uri.getScheme().contentEquals(ContentResolver.SCHEME_CONTENT)) {
            return context.getContentResolver().openInputStream(uri);
        } else {
            return (InputStream) new URL(uri.toString()).getContent();
        }
    }

    public static Bitmap decodeBitmapBounded(InputStream is, int maxWidth, int maxHeight)
            throws IOException {
        // The mark has no limit, so reset() works however far the bounds decode reads.
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(is, STREAM_BUFFER_SIZE);
        try {
            //Mark a position in our stream to reset to after decoding bounds
            bufferedInputStream.mark(Integer.MAX_VALUE);

            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            //Decode just the bounds
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bufferedInputStream, null, bmOptions);

            //Reset to marked position before finding better sample size
            bufferedInputStream.reset();

            //Set inJustDecodeBounds to false again
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = BitmapUtils.calculateInSampleSize(bmOptions.outWidth,
                    bmOptions.outHeight, maxWidth, maxHeight);

            //decode bitmap with inSampleSize set
            return BitmapFactory.decodeStream(bufferedInputStream, null, bmOptions);
        } finally {
            // This also closes the caller's stream, so the caller must not reuse it.
            bufferedInputStream.close();
        }
    }
}
