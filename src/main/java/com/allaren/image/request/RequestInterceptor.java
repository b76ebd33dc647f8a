package com.allaren.image.request;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Serves uris the library cannot read itself (video frames and the like) as a bitmap; null passes
 * the uri on.
 */
public interface RequestInterceptor {

    Bitmap intercept(Context context, String uri);
}
