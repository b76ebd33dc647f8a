package com.allaren.image.request;

import android.graphics.Color;

/**
 * Where a displayed image came from, with the colour of its corner mark.
 */
public enum ImageOrigin {
    MEMORY_CACHE(Color.GREEN), DISK_CACHE(Color.YELLOW), NETWORK(Color.RED), LOCAL(Color.BLUE);

    private final int color;

    ImageOrigin(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
