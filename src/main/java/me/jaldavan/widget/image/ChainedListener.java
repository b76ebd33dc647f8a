package me.jaldavan.widget.image;

import android.graphics.drawable.Drawable;

import com.allaren.image.source.ImageSourceInfo;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageLoadListener;
import com.allaren.image.request.ImageRequest;

/**
 * Forwards every callback to second before first, and skips whichever listener is null. If a
 * listener throws, the one after it is not called.
 */
class ChainedListener implements ImageLoadListener {

    private ImageLoadListener first;
    private ImageLoadListener second;

    public ChainedListener() {

    }

    public ChainedListener(ImageLoadListener first, ImageLoadListener second) {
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
     * This returns itself so calls can be chained. first can only be set through the constructor.
     */
    public ChainedListener setSecond(ImageLoadListener second) {
        this.second = second;
        return this;
    }

    @Override
    public void onCompleted(Drawable drawable, ImageRequest request, ImageSourceInfo sourceInfo) {
        if (second != null) {
            second.onCompleted(drawable, request, sourceInfo);
        }

        if (first != null) {
            first.onCompleted(drawable, request, sourceInfo);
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
    public void onFailure(ImageLoadFailure imageLoadFailure) {
        if (second != null) {
            second.onFailure(imageLoadFailure);
        }

        if (first != null) {
            first.onFailure(imageLoadFailure);
        }
    }
}
