package com.allaren.image.request;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.drawable.ImageSourceInfo;

/**
 * The outcome of a load: the drawable (a bitmap or an animated GIF), the disk-cache entry of a
 * downloaded image, and the source's attributes. A download-only request has no drawable.
 */
public class LoadResult {

    private final Drawable drawable;
    private final DiskCacheEntry diskCacheEntry;
    private final ImageSourceInfo imageInfo;
    private final ImageOrigin origin;

    public LoadResult(Drawable drawable, DiskCacheEntry diskCacheEntry, ImageSourceInfo imageInfo, ImageOrigin origin) {
        this.drawable = drawable;
        this.diskCacheEntry = diskCacheEntry;
        this.imageInfo = imageInfo;
        this.origin = origin;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * The decoded bitmap, or the first frame of a GIF; null for a download.
     */
    public Bitmap getBitmap() {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof com.allaren.image.drawable.GifDrawable) {
            return ((com.allaren.image.drawable.GifDrawable) drawable).getFirstFrame();
        }
        return null;
    }

    public DiskCacheEntry getDiskCacheEntry() {
        return diskCacheEntry;
    }

    public ImageSourceInfo getImageInfo() {
        return imageInfo;
    }

    public ImageOrigin getOrigin() {
        return origin;
    }
}
