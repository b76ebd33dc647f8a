package com.allaren.image.process;

import android.graphics.Bitmap;

/**
 * Changes a decoded bitmap before it is cached and shown. The key goes into cache keys.
 */
public interface ImageProcessor {

    Bitmap process(Bitmap bitmap);

    String getKey();
}
