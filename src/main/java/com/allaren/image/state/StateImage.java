package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The image a view shows while loading, after a failure or when a download is paused.
 */
public interface StateImage {

    Drawable getDrawable(Context context, ImageView view);
}
