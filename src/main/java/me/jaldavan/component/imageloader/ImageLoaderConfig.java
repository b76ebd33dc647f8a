package me.jaldavan.component.imageloader;

import com.allaren.image.l.h;

/**
 * Overrides d() to always return false.
 */
public class ImageLoaderConfig extends h {
    public ImageLoaderConfig(com.allaren.image.l.d baseConfig) {
        super(baseConfig);
    }

    @Override
    protected boolean d() {
        return false;
    }
}
