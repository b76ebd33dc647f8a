package com.allaren.image.drawable;

/**
 * A drawable that knows the original size of the image it was decoded from.
 */
public interface SizedDrawable {

    int getImageWidth();

    int getImageHeight();
}
