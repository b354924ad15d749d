/*
 * Volley image cache backed by an LRU map that counts every entry in kilobytes and allows one
 * eighth of the app's maximum heap.
 */
package com.soltenor.client.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Bitmap cache sized in kilobytes to an eighth of the memory the app may use.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

    public LruBitmapCache() {
        // maxMemory is in bytes, so it is turned into KB and then divided by 8; for example, a 64
        // MB heap gives 65536 KB / 8 = 8192 KB of bitmaps.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Uses the same kilobyte unit as the limit; a bitmap under 1 KB counts as 0 and never
        // pushes anything out.
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
