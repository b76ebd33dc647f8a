/*
 * Wraps an LruCache whose size unit is bitmap bytes, and drops entries whose bitmap has been
 * recycled when they are read.
 */
package com.allaren.image.cache.memory;

import android.support.v4.util.LruCache;

import com.allaren.image.drawable.ImageBitmapDrawable;

/**
 * Decoded images by display key, within an eighth of the heap.
 */
public class MemoryCache {

    private final LruCache<String, ImageBitmapDrawable> cache;

    public MemoryCache(int maxBytes) {
        cache = new LruCache<String, ImageBitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, ImageBitmapDrawable value) {
                // An entry without a bitmap counts as 1 so it still takes a slot; put itself never
                // stores one.
                return value.getBitmap() != null ? value.getBitmap().getByteCount() : 1;
            }
        };
    }

    public MemoryCache() {
        // LruCache takes an int, hence the cap; a 512 MiB heap limit gives 64 MiB, 67108864 bytes.
        this((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    public void put(String key, ImageBitmapDrawable drawable) {
        if (key != null && drawable != null && drawable.getBitmap() != null) {
            cache.put(key, drawable);
        }
    }

    /**
     * Null when absent or when the bitmap has been recycled meanwhile.
     */
    public ImageBitmapDrawable get(String key) {
        ImageBitmapDrawable drawable = key != null ? cache.get(key) : null;
        // A recycled bitmap cannot be drawn, so the entry is removed as it is read.
        if (drawable != null && (drawable.getBitmap() == null || drawable.getBitmap().isRecycled())) {
            cache.remove(key);
            return null;
        }
        return drawable;
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void clear() {
        cache.evictAll();
    }
}
