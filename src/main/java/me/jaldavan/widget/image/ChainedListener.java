/*
 * Fans one image display event out to two optional callbacks, so two listeners can watch the same
 * load. For every event, the second callback is notified before the first, and an empty slot is
 * skipped.
 */
package me.jaldavan.widget.image;

import android.graphics.drawable.Drawable;

import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageOrigin;

class ChainedListener implements ImageDisplayCallback {

    /**
     * Either slot may be null; every event method checks each one before calling it.
     */
    private ImageDisplayCallback first;
    private ImageDisplayCallback second;

    public ChainedListener() {

    }

    public ChainedListener(ImageDisplayCallback first, ImageDisplayCallback second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onStarted() {
        if (second != null) {
            second.onStarted();
        }

        if (first != null) {
            first.onStarted();
        }
    }

    /**
     * Replaces only the second callback and returns this instance, so it can be chained after the
     * no-argument constructor.
     */
    public ChainedListener setSecond(ImageDisplayCallback second) {
        this.second = second;
        return this;
    }

    @Override
    public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo sourceInfo) {
        if (second != null) {
            second.onCompleted(drawable, origin, sourceInfo);
        }

        if (first != null) {
            first.onCompleted(drawable, origin, sourceInfo);
        }
    }

    @Override
    public void onError(ImageError imageError) {
        if (second != null) {
            second.onError(imageError);
        }

        if (first != null) {
            first.onError(imageError);
        }
    }

    @Override
    public void onFailed(ImageLoadFailure imageLoadFailure) {
        if (second != null) {
            second.onFailed(imageLoadFailure);
        }

        if (first != null) {
            first.onFailed(imageLoadFailure);
        }
    }
}
