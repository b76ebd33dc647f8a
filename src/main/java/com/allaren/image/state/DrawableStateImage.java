/*
 * Supplies a drawable resource, loaded through the given context, as a state image.
 */
package com.allaren.image.state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * A drawable resource as state image.
 */
public class DrawableStateImage implements StateImage {

    @DrawableRes
    private final int resId;

    public DrawableStateImage(@DrawableRes int resId) {
        this.resId = resId;
    }

    @Override
    public Drawable getDrawable(Context context, ImageView view) {
        // An id of 0 stands for no resource and yields null without a lookup; any other id is
        // resolved again on each call.
        return resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
    }
}
