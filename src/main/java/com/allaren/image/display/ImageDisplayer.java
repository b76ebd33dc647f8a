package com.allaren.image.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts a finished image into its view, with or without a transition.
 */
public interface ImageDisplayer {

    void display(ImageView view, Drawable drawable);
}
