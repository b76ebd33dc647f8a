/*
 * Extends the engine's ProgressIndicator for one view, overriding only isMaskEnabled, so all other
 * behaviour comes from the base class.
 */
package me.jaldavan.component.imageloader;

import android.view.View;

import com.allaren.image.display.ProgressIndicator;

/**
 * Download progress without the dim mask.
 */
public class ImageLoaderConfig extends ProgressIndicator {
    public ImageLoaderConfig(View baseConfig) {
        super(baseConfig);
    }

    @Override
    protected boolean isMaskEnabled() {
        return false;
    }
}
