/*
 * Callback that receives a CustomPhotoViewAttacher once a bitmap has been processed.
 */
package com.soltenor.client.response;

import com.soltenor.client.app.CustomPhotoViewAttacher;

public interface OnBitmapProcessed {
    void onBitmapProcessed(CustomPhotoViewAttacher attacher);
}
