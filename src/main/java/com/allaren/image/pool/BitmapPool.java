/*
 * Keeps spare mutable bitmaps grouped by width, height and config, so a decode can reuse one
 * instead of allocating. The summed byte count of pooled bitmaps stays at or under maxBytes. put
 * adds a bitmap and get removes one, each adjusting that count under the pool's lock, and
 * getOrMake falls back to a new bitmap when nothing matches.
 */
package com.allaren.image.pool;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spare mutable bitmaps by size and config, for reuse as decode targets, within a byte limit.
 */
public class BitmapPool {

    private final Map<String, List<Bitmap>> bitmaps = new HashMap<>();
    private final long maxBytes;
    /**
     * Sum of getByteCount over every pooled bitmap; raised by put, lowered by get, zeroed by
     * clear.
     */
    private long size;

    public BitmapPool(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    private static String key(int w, int h, Bitmap.Config config) {
        // A bitmap matches only when width, height and config are all equal, e.g.
        // "200x100:ARGB_8888".
        return w + "x" + h + ":" + config;
    }

    public synchronized boolean put(Bitmap bitmap) {
        // A bitmap that would push size past maxBytes is refused rather than evicting others; on
        // false the caller still owns it.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || size + bitmap.getByteCount() > maxBytes) {
            return false;
        }
        String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        List<Bitmap> list = bitmaps.get(key);
        if (list == null) {
            list = new ArrayList<>();
            bitmaps.put(key, list);
        }
        list.add(bitmap);
        size += bitmap.getByteCount();
        return true;
    }

    public synchronized Bitmap get(int w, int h, Bitmap.Config config) {
        List<Bitmap> list = bitmaps.get(key(w, h, config));
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Taking the last element picks the most recently pooled match without shifting the list.
        Bitmap bitmap = list.remove(list.size() - 1);
        size -= bitmap.getByteCount();
        return bitmap;
    }

    /**
     * A pooled bitmap of that size, erased, or a new one.
     */
    public Bitmap getOrMake(int w, int h, Bitmap.Config config) {
        Bitmap bitmap = get(w, h, config);
        if (bitmap != null) {
            // Erasing to transparent stops pixels of the earlier image from showing through.
            bitmap.eraseColor(0);
            return bitmap;
        }
        return Bitmap.createBitmap(w, h, config);
    }

    public synchronized void clear() {
        bitmaps.clear();
        size = 0;
    }
}
