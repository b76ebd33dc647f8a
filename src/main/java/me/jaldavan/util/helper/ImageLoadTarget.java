package me.jaldavan.util.helper;

import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageTargetCallback;
import com.allaren.image.request.ImageTargetResult;

/**
 * Every terminal callback calls onStateChanged(), but onStarted does not. Override onStateChanged
 * to react once loading ends, whatever the outcome.
 */
public class ImageLoadTarget implements ImageTargetCallback {
    @Override
    public void onStarted() {

    }

    @Override
    public void onError(ImageError error) {
        onStateChanged();
    }

    @Override
    public void onCompleted(ImageTargetResult result) {
        onStateChanged();
    }

    @Override
    public void onFailed(ImageLoadFailure failure) {
        onStateChanged();
    }

    public void onStateChanged() {

    }
}
