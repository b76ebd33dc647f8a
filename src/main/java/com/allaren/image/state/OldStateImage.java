/*
 * Reuses the drawable a view is already showing as its state image, and asks the fallback when
 * there is none.
 */
package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.util.DrawableUtils;

/**
 * Keeps the image the view already shows; a view with none gets the fallback.
 */
public class OldStateImage implements StateImage {

    private final StateImage fallback;

    public OldStateImage(StateImage fallback) {
        this.fallback = fallback;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView view) {
        // The view's drawable may be a layered wrapper, so its innermost last layer is taken; a
        // null view counts as showing nothing.
        Drawable old = view != null ? DrawableUtils.getLastDrawable(view.getDrawable()) : null;
        // A LoadingDrawable is treated like no image, so the fallback is used instead.
        if (old != null && !(old instanceof LoadingDrawable)) {
            return old;
        }
        return fallback != null ? fallback.getDrawable(context, view) : null;
    }
}
