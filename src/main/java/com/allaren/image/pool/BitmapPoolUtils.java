package com.allaren.image.pool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Moves bitmaps between callers and a BitmapPool.
 */
public class BitmapPoolUtils {

    /**
     * Puts the bitmap in the pool, or recycles it when the pool refuses; false in that case.
     */
    public static boolean freeBitmapToPool(Bitmap bitmap, BitmapPool pool) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (pool != null && pool.put(bitmap)) {
            return true;
        }
        bitmap.recycle();
        return false;
    }

    /**
     * Gives the options a pooled bitmap of the decoded size (after inSampleSize) as inBitmap. GIFs
     * are never decoded into a pooled bitmap.
     */
    public static boolean setInBitmapFromPool(BitmapFactory.Options options, int width, int height, String mimeType, BitmapPool pool) {
        if (options == null || pool == null || width <= 0 || height <= 0 || "image/gif".equals(mimeType)) {
            return false;
        }
        int sample = Math.max(1, options.inSampleSize);
        int w = (width + sample - 1) / sample;
        int h = (height + sample - 1) / sample;
        Bitmap.Config config = options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = pool.get(w, h, config);
        if (bitmap == null) {
            return false;
        }
        options.inBitmap = bitmap;
        options.inMutable = true;
        return true;
    }
}
