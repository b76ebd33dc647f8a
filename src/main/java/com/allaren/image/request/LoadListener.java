package com.allaren.image.request;

/**
 * Callbacks of a load or download. Exactly one of onCompleted, onError (cancelled) and onFailed
 * follows onStarted.
 */
public interface LoadListener {

    void onStarted();

    void onCompleted(LoadResult result);

    void onError(ImageError cause);

    void onFailed(ImageLoadFailure failure);
}
