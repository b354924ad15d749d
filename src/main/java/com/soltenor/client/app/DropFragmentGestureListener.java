/*
 * Handles double taps on a PhotoView attacher by toggling between two zoom states. A tap below the
 * medium scale animates to the maximum scale around the tap point and hides the drop fragment's
 * metadata. Any other tap animates back to the minimum scale and shows the metadata. The tap
 * counts as handled only when an attacher was supplied.
 */
package com.soltenor.client.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.soltenor.client.DropFragment;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DropFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
    PhotoViewAttacher photoViewAttacher;
    DropFragment dropFragment;

    public DropFragmentGestureListener(PhotoViewAttacher attacher, DropFragment df) {
        this.photoViewAttacher = attacher;
        dropFragment = df;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        boolean wasHandled = false;
        super.onDoubleTap(ev);
        if (photoViewAttacher != null) {
            wasHandled = true;
            try {
                float scale = photoViewAttacher.getScale();
                float x = ev.getX();
                float y = ev.getY();
                // Example: with scales of 1, 1.75 and 3 for minimum, medium and maximum, a tap at
                // scale 1 zooms to 3 and a tap at scale 2 returns to 1.
                if (scale < photoViewAttacher.getMediumScale()) {
                    // setShowMetaData runs after setScale, so if the scale call throws, metadata
                    // visibility stays as it was.
                    photoViewAttacher.setScale(photoViewAttacher.getMaximumScale(), x, y, true);
                    dropFragment.setShowMetaData(false);
                } else {
                    photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
                    dropFragment.setShowMetaData(true);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Ignored: the scale stays as it is
            }

        }
        return wasHandled;
    }
}
