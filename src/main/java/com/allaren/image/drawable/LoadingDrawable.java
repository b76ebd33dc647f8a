package com.allaren.image.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps the placeholder shown while a request runs, so a view can tell it holds no image yet.
 */
public class LoadingDrawable extends LayerDrawable {

    public LoadingDrawable(Drawable placeholder) {
        super(new Drawable[]{placeholder});
    }
}
