/*
 * Load listener that sends error, completion and failure alike to one protected onStateChanged
 * hook, so a subclass can react to any finished load in one place. Start is ignored, and the hook
 * does nothing by default.
 */
package me.jaldavan.util.helper;

import com.allaren.image.request.ImageError;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadResult;

public class ImageLoadListener implements LoadListener {

    protected void onStateChanged() {

    }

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
}
