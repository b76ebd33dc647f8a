package com.allaren.image.request;

import android.graphics.drawable.Drawable;

import com.allaren.image.drawable.ImageSourceInfo;

/**
 * Callbacks of a display into a view, on the main thread. onError reports a cancel.
 */
public interface ImageDisplayCallback {

    void onStarted();

    void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo sourceInfo);

    void onError(ImageError cause);

    void onFailed(ImageLoadFailure failure);
}
