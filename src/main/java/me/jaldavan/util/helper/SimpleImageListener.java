/*
 * Image display callback with empty bodies for start, error, completion and failure, so a caller
 * can subclass it and override only the events it needs, such as receiving the loaded drawable.
 */
package me.jaldavan.util.helper;

import android.graphics.drawable.Drawable;

import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageOrigin;

public class SimpleImageListener implements ImageDisplayCallback {
    @Override
    public void onStarted() {

    }

    @Override
    public void onError(ImageError error) {

    }

    @Override
    public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo sourceInfo) {

    }

    @Override
    public void onFailed(ImageLoadFailure failure) {

    }
}
