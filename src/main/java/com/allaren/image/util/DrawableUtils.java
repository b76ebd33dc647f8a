package com.allaren.image.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.allaren.image.drawable.LoadingDrawable;

/**
 * Finds the image inside the wrappers a view's drawable may have: a fade transition's last layer,
 * and so on. A LoadingDrawable is returned as it is.
 */
public class DrawableUtils {

    public static Drawable getLastDrawable(Drawable drawable) {
        while (drawable instanceof LayerDrawable && !(drawable instanceof LoadingDrawable)) {
            LayerDrawable layers = (LayerDrawable) drawable;
            if (layers.getNumberOfLayers() == 0) {
                return null;
            }
            drawable = layers.getDrawable(layers.getNumberOfLayers() - 1);
        }
        return drawable;
    }
}
