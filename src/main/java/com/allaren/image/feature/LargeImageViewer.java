/*
 * Watches an ImageView's zoom and, once the user zooms to twice the resting size, loads the same
 * uri again at up to its original size (capped at 4096 per side) and swaps the sharper drawable
 * into the view. An image that was swapped, already full-size or whose load failed is not tried
 * again until setImage. Pausing cancels the running load, and resuming checks the zoom again.
 */
package com.allaren.image.feature;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.allaren.image.ImageEngine;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.LoadResult;
import com.allaren.image.util.DrawableUtils;

/**
 * Sharpens a sampled-down image when the user zooms into it: past twice the resting size the
 * image is decoded again at up to its full size (within the texture limit) and swapped in. Paused
 * while its page is out of sight.
 */
public class LargeImageViewer {

    private static final int MAX_SIDE = 4096;
    private static final float TRIGGER_SCALE = 2f;

    private final ImageView view;
    private final ImageZoomer zoomer;
    private String uri;
    private DisplayOptions options;
    private boolean paused;
    private boolean sharpened;
    private LoadRequest request;

    public LargeImageViewer(ImageView view, ImageZoomer zoomer) {
        this.view = view;
        this.zoomer = zoomer;
    }

    /**
     * The image now shown; a later zoom may sharpen it.
     */
    public void setImage(String uri, DisplayOptions options) {
        // Drops any load still running for the previous image.
        cancel();
        this.uri = uri;
        this.options = options;
        this.sharpened = false;
    }

    public void setPause(boolean paused) {
        this.paused = paused;
        if (paused) {
            cancel();
        } else {
            onZoomChanged();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    private void cancel() {
        if (request != null) {
            // Forgets the request so that a later zoom change can start a new one.
            request.cancel(ImageError.PAUSE_DOWNLOAD);
            request = null;
        }
    }

    /**
     * Called by the view when the zoom scale changes.
     */
    public void onZoomChanged() {
        // The request check keeps at most one load running at a time.
        if (paused || sharpened || request != null || uri == null || zoomer.getZoomScale() < TRIGGER_SCALE) {
            return;
        }
        Drawable shown = DrawableUtils.getLastDrawable(view.getDrawable());
        if (!(shown instanceof ImageBitmapDrawable)) {
            return;
        }
        final ImageBitmapDrawable current = (ImageBitmapDrawable) shown;
        // Example: a 6000x3000 source gives a 4096x3000 target, and a bitmap sampled to 1500x750
        // falls short of it, so a load starts.
        int fullWidth = Math.min(MAX_SIDE, current.getImageWidth());
        int fullHeight = Math.min(MAX_SIDE, current.getImageHeight());
        // A bitmap already at the target size needs no load and is marked done.
        if (current.getBitmap().getWidth() >= fullWidth && current.getBitmap().getHeight() >= fullHeight) {
            sharpened = true;
            return;
        }
        // Keeps the uri so that a result arriving after setImage has changed it is dropped.
        final String loadingUri = uri;
        // Uses the same options, but with the full target as the maximum size, no resize and GIF
        // decoding off.
        DisplayOptions sharper = new DisplayOptions().copyFrom(options).setMaxSize(fullWidth, fullHeight)
                .setResize(null).setDecodeGif(false);
        request = ImageEngine.with(view.getContext()).load(uri, new LoadListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onCompleted(LoadResult result) {
                request = null;
                // Skips the swap when the view has been cleared or the result has no drawable.
                if (loadingUri.equals(uri) && view.getDrawable() != null && result.getDrawable() != null) {
                    sharpened = true;
                    view.setImageDrawable(result.getDrawable());
                }
            }

            @Override
            public void onError(ImageError cause) {
                // An error leaves sharpened unset, so a later zoom change tries again.
                request = null;
            }

            @Override
            public void onFailed(ImageLoadFailure failure) {
                request = null;
                // A failure marks the image done so it is not tried again.
                sharpened = true;
            }
        }).setOptions(sharper).commit();
    }
}
