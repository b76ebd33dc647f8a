package com.duanqu.qupai.common;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Stands in for the Qupai SDK's pixel helper.
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    /**
     * Converts a size in pixels to the given TypedValue unit, the inverse of
     * TypedValue.applyDimension: 1080 px at density 3 is 360 dip.
     */
    public static float getPixelValue(int unit, DisplayMetrics metrics, float pixels) {
        return pixels / TypedValue.applyDimension(unit, 1f, metrics);
    }
}
