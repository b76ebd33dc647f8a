/*
 * Shows a finished drawable in its ImageView straight away, with no transition or animation.
 */
package com.allaren.image.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows the image at once.
 */
public class DefaultImageDisplayer implements ImageDisplayer {

    @Override
    public void display(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
