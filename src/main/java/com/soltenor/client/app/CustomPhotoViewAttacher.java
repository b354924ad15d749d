/*
 * Attaches PhotoView zoom handling to an ImageView but overrides onScale with an empty body, so
 * pinch scale events are ignored.
 */
package com.soltenor.client.app;

import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CustomPhotoViewAttacher extends PhotoViewAttacher {

    public CustomPhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // Pinch scaling is disabled
    }
}
