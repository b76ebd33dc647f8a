/*
 * Produces the url actually fetched for an image. Callers set a source url, a target size,
 * optional row width and height, and flags, either through the chained setters or from a
 * PreviewInfo, and then call resolveUrl. Through StringUtils, the result becomes a default, sized
 * or row-based url. On mobile data with the small-image setting on, resolveUrl switches to
 * bucketed sizes and lower quality unless the full-size url is already in the disk cache.
 */
package me.jaldavan.component.imageloader;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import me.jaldavan.App;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.component.preview.model.PreviewInfo;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;

public class ImageRequest {

    /**
     * Computed once when the class loads. Both defaults are the screen width clamped to 0..1440,
     * so a default request is square.
     */
    public static final int THUMB_MAX_WIDTH = Math.min(ViewUtils.getScreenWidthDefault(), 1000);
    public static final int DEFAULT_WIDTH = Math.max(0, Math.min(ViewUtils.getScreenWidthDefault(), 1440));
    public static final int DEFAULT_HEIGHT = Math.max(0, Math.min(ViewUtils.getScreenWidthDefault(), 1440));

    private static final int SIZE_MODE_DISABLE = 0;
    private static final int SIZE_MODE_ENABLE = 1;
    private static final int SIZE_MODE_SMART = 2;

    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private boolean skipResize = false;
    private boolean noUrlRewrite = false;
    private boolean forceOriginal = false;
    private int sizeMode = SIZE_MODE_DISABLE;

    private String url;

    private int rowWidth;
    private int rowHeight;

    public ImageRequest(String url) {
        this(url, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * A non-positive size keeps the screen-based default, and a null url becomes an empty string
     * through ensureUrl.
     */
    public ImageRequest(@NonNull String url, @IntRange(from = 1) int width, @IntRange(from = 1) int height) {
        this.url = url;
        if (height > 0) {
            this.height = height;
        }
        if (width > 0) {
            this.width = width;
        }
        ensureUrl();
    }

    /**
     * GIF and raw previews skip url rewriting, and a GIF additionally forces the original. For a
     * blurred preview the size is quartered, for example 800x600 becomes 200x150. The row size is
     * copied only for non-GIFs.
     */
    public ImageRequest(PreviewInfo previewInfo) {
        this(previewInfo.getUrl(), previewInfo.getImageWidth(), previewInfo.getImageHeith());

        boolean isGif = previewInfo.isGif();
        boolean isLoadRawImage = previewInfo.isLoadRawImage();

        setNoUrlRewrite(isGif || isLoadRawImage);

        if (isGif) {
            setForceOriginal(true);
        } else {
            if (previewInfo.isNeedBlur()) {
                width = width / 4;
                height = height / 4;
            }
            rowWidth = previewInfo.getRowWidth();
            rowHeight = previewInfo.getRowHeight();
        }
    }

    /**
     * Returns the default url when a size is missing, or when the target reaches the row width or
     * height while neither forceOriginal nor size mode is on. Example: row 1000x800 with target
     * 1080x1080 returns the default url. Otherwise it returns a sized url when size mode is off.
     * In size mode it returns a row-based url, except in SMART mode when a row ratio exceeds 2.5,
     * where it returns a sized url with the flag set to true.
     */
    private String buildUrl(int width, int height, int quality) {

        int rw = getRowWidth();
        int rh = getRowHeight();

        if (width <= 0 || height <= 0) {
            return StringUtils.buildDefaultUrl(url, quality);
        }

        if (width <= 0 || height <= 0) {
            return StringUtils.buildDefaultUrl(url, quality);
        }

        boolean sizeModeEnable = sizeMode > SIZE_MODE_DISABLE;

        if (((width >= rw && rw > 0) || (height >= rh && rh > 0)) && !forceOriginal && !sizeModeEnable) {

            return StringUtils.buildDefaultUrl(url, quality);
        }

        String res;

        if (!sizeModeEnable) {
            res = StringUtils.buildSizedUrl(url, width, height, quality, false);
        } else {
            if (sizeMode == SIZE_MODE_SMART && ((rw > 0 && (float) rh / rw > 2.5) || (rh > 0 && (float) rw / rh > 2.5))) {
                res = StringUtils.buildSizedUrl(url, width, height, quality, true);
            } else {
                res = StringUtils.buildRowUrl(url, width, height, rw, rh, quality);
            }
        }

        return res;
    }


    // maps a size onto a smaller preset step
    private static int snapToBucket(int value) {
        if (value >= 5000) {
            return 2440;
        }
        if (value >= 1920) {
            return 1089;
        }
        if (value >= 1440) {
            return 768;
        }
        if (value >= 1024) {
            return 550;
        }
        if (value >= 768) {
            return 480;
        }
        if (value >= 480) {
            return 320;
        }
        if (value >= 320) {
            return 250;
        }
        if (value > 220) {
            return 110;
        }
        return value;
    }

    private void ensureUrl() {
        if (url == null) {
            url = "";
        }
    }

    private int getRowWidth() {
        return rowWidth;
    }

    private int getRowHeight() {
        return rowHeight;
    }

    public String resolveUrl() {
        if (url == null) {
            return "";
        }
        // raw and non-http urls are returned as they are
        if (noUrlRewrite || !url.toLowerCase().startsWith("http")) {
            return url;
        }

        int w = getWidth();
        int h = getHeight();

        int quality = 81;

        // on mobile data a smaller, lower quality image is loaded unless the full one is cached
        if (!skipResize && SettingsManager.isLoadSmallImage2() && w > 200 && h > 200 && NetworkUtils.getNetworkType(App.appContext) == NetworkUtils.NetworkType.MOBILE) {
            String origin = this.buildUrl(w, h, 81);
            // The cache lookup uses the url of the full-size request at quality 81, so an image
            // cached earlier keeps its full size. Example: an uncached 1080x1080 becomes 550x550
            // at quality 51.
            com.allaren.image.cache.disk.DiskCacheEntry cache = ImageLoader.getCacheEntry(origin);

            if (cache == null) {

                w = snapToBucket(w);
                h = snapToBucket(h);
                quality = 51;
            }
        }
        return this.buildUrl(w, h, quality);
    }

    /**
     * Unlike the constructor, the setters store any value. A zero or negative size later makes
     * buildUrl fall back to the default url.
     */
    public ImageRequest setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageRequest setSize(@IntRange(from = 1) int width, @IntRange(from = 1) int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ImageRequest setUrl(@NonNull String url) {
        this.url = url;
        return this;
    }

    public ImageRequest setSizeMode(boolean sizeMode) {
        this.sizeMode = sizeMode ? SIZE_MODE_ENABLE : SIZE_MODE_DISABLE;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public ImageRequest setHeight(int height) {
        this.height = height;
        return this;
    }

    public ImageRequest setRowSize(@IntRange(from = 1) int rowWidth, @IntRange(from = 1) int rowHeight) {
        this.rowWidth = rowWidth;
        this.rowHeight = rowHeight;
        return this;
    }

    public ImageRequest setNoUrlRewrite(boolean noUrlRewrite) {
        this.noUrlRewrite = noUrlRewrite;
        return this;
    }

    public int getHeight() {
        return height;
    }


    public ImageRequest setForceOriginal(boolean forceOriginal) {
        this.forceOriginal = forceOriginal;
        return this;
    }

    public boolean isForceOriginal() {
        return forceOriginal;
    }
}
