/*
 * Supplies a fixed colour as a state image; the context and the view are ignored.
 */
package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A solid colour as state image.
 */
public class ColorStateImage implements StateImage {

    private final int color;

    public ColorStateImage(int color) {
        this.color = color;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView view) {
        // A new drawable per call, so views never share one drawable's bounds or alpha.
        return new ColorDrawable(color);
    }
}
