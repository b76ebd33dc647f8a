/*
 * Load listener with a public hook: onError, onCompleted and onFailed each call onStateChanged,
 * which stays empty until overridden, while onStarted does nothing.
 */
package me.jaldavan.util.helper;

import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadResult;

public class ImageLoadTarget implements LoadListener {
    @Override
    public void onStarted() {

    }

    @Override
    public void onError(ImageError error) {
        onStateChanged();
    }

    @Override
    public void onCompleted(LoadResult result) {
        onStateChanged();
    }

    @Override
    public void onFailed(ImageLoadFailure failure) {
        onStateChanged();
    }

    public void onStateChanged() {

    }
}
