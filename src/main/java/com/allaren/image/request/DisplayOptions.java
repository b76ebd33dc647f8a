package com.allaren.image.request;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;

import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.process.ImageProcessor;
import com.allaren.image.shaper.CircleImageShaper;
import com.allaren.image.shaper.ImageShaper;
import com.allaren.image.state.DrawableStateImage;
import com.allaren.image.state.StateImage;

/**
 * How an image is decoded and shown: state images, size limits, resize, shape, processing,
 * transition and decoding flags. Setters chain.
 */
public class DisplayOptions {

    private StateImage loadingImage;
    private StateImage errorImage;
    private StateImage pauseDownloadImage;
    private StateImage emptyImage;
    private ImageDisplayer imageDisplayer;
    private ImageShaper imageShaper;
    private ImageProcessor imageProcessor;
    private Bitmap.Config bitmapConfig;
    private ScaleOptions resize;
    private int maxWidth;
    private int maxHeight;
    private int shapeWidth;
    private int shapeHeight;
    private boolean decodeGif;
    private boolean thumbnailMode;
    private boolean lowQuality;
    private boolean correctOrientation;
    private boolean inPreferQualityOverSpeed;
    private boolean cacheProcessedImageInDisk;

    public DisplayOptions copyFrom(DisplayOptions other) {
        if (other == null) {
            return this;
        }
        loadingImage = other.loadingImage;
        errorImage = other.errorImage;
        pauseDownloadImage = other.pauseDownloadImage;
        emptyImage = other.emptyImage;
        imageDisplayer = other.imageDisplayer;
        imageShaper = other.imageShaper instanceof CircleImageShaper
                ? ((CircleImageShaper) other.imageShaper).copy() : other.imageShaper;
        imageProcessor = other.imageProcessor;
        bitmapConfig = other.bitmapConfig;
        resize = other.resize;
        maxWidth = other.maxWidth;
        maxHeight = other.maxHeight;
        shapeWidth = other.shapeWidth;
        shapeHeight = other.shapeHeight;
        decodeGif = other.decodeGif;
        thumbnailMode = other.thumbnailMode;
        lowQuality = other.lowQuality;
        correctOrientation = other.correctOrientation;
        inPreferQualityOverSpeed = other.inPreferQualityOverSpeed;
        cacheProcessedImageInDisk = other.cacheProcessedImageInDisk;
        return this;
    }

    public DisplayOptions setLoadingImage(@DrawableRes int resId) {
        return setLoadingImage(new DrawableStateImage(resId));
    }

    public DisplayOptions setLoadingImage(StateImage image) {
        this.loadingImage = image;
        return this;
    }

    public StateImage getLoadingImage() {
        return loadingImage;
    }

    public DisplayOptions setErrorImage(@DrawableRes int resId) {
        return setErrorImage(new DrawableStateImage(resId));
    }

    public DisplayOptions setErrorImage(StateImage image) {
        this.errorImage = image;
        return this;
    }

    public StateImage getErrorImage() {
        return errorImage;
    }

    public DisplayOptions setPauseDownloadImage(@DrawableRes int resId) {
        return setPauseDownloadImage(new DrawableStateImage(resId));
    }

    public DisplayOptions setPauseDownloadImage(StateImage image) {
        this.pauseDownloadImage = image;
        return this;
    }

    public StateImage getPauseDownloadImage() {
        return pauseDownloadImage;
    }

    public DisplayOptions setEmptyImage(@DrawableRes int resId) {
        return setEmptyImage(new DrawableStateImage(resId));
    }

    /**
     * Shown when the uri is empty; the error image stands in when this is unset.
     */
    public DisplayOptions setEmptyImage(StateImage image) {
        this.emptyImage = image;
        return this;
    }

    public StateImage getEmptyImage() {
        return emptyImage;
    }

    public DisplayOptions setImageDisplayer(ImageDisplayer displayer) {
        this.imageDisplayer = displayer;
        return this;
    }

    public ImageDisplayer getImageDisplayer() {
        return imageDisplayer;
    }

    public DisplayOptions setImageShaper(ImageShaper shaper) {
        this.imageShaper = shaper;
        return this;
    }

    public ImageShaper getImageShaper() {
        return imageShaper;
    }

    public DisplayOptions setImageProcessor(ImageProcessor processor) {
        this.imageProcessor = processor;
        return this;
    }

    public ImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    public DisplayOptions setBitmapConfig(Bitmap.Config config) {
        this.bitmapConfig = config;
        return this;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    /**
     * The decoded image is scaled to this size, centre-cropped.
     */
    public DisplayOptions setResize(int width, int height) {
        return setResize(new ScaleOptions(width, height, null));
    }

    public DisplayOptions setResize(ScaleOptions resize) {
        this.resize = resize;
        return this;
    }

    public ScaleOptions getResize() {
        return resize;
    }

    /**
     * The decode is sampled down to about this size; 0 means the screen size.
     */
    public DisplayOptions setMaxSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The size the shaper draws at, which is also the drawable's size.
     */
    public DisplayOptions setShapeSize(int width, int height) {
        this.shapeWidth = width;
        this.shapeHeight = height;
        return this;
    }

    public int getShapeWidth() {
        return shapeWidth;
    }

    public int getShapeHeight() {
        return shapeHeight;
    }

    public DisplayOptions setDecodeGif(boolean decodeGif) {
        this.decodeGif = decodeGif;
        return this;
    }

    public boolean isDecodeGif() {
        return decodeGif;
    }

    /**
     * With a resize, an image of another aspect is cut to the resize aspect from its centre before
     * decoding, so less is decoded.
     */
    public DisplayOptions setThumbnailMode(boolean thumbnailMode) {
        this.thumbnailMode = thumbnailMode;
        return this;
    }

    public boolean isThumbnailMode() {
        return thumbnailMode;
    }

    /**
     * Decodes as RGB_565.
     */
    public DisplayOptions setLowQuality(boolean lowQuality) {
        this.lowQuality = lowQuality;
        return this;
    }

    public boolean isLowQuality() {
        return lowQuality;
    }

    /**
     * Turns JPEG photos upright as their EXIF orientation says.
     */
    public DisplayOptions setCorrectOrientation(boolean correctOrientation) {
        this.correctOrientation = correctOrientation;
        return this;
    }

    public boolean isCorrectOrientation() {
        return correctOrientation;
    }

    public DisplayOptions setInPreferQualityOverSpeed(boolean inPreferQualityOverSpeed) {
        this.inPreferQualityOverSpeed = inPreferQualityOverSpeed;
        return this;
    }

    public boolean isInPreferQualityOverSpeed() {
        return inPreferQualityOverSpeed;
    }

    /**
     * Stores a resized or processed result in the disk cache, so the next load skips that work.
     */
    public DisplayOptions setCacheProcessedImageInDisk(boolean cacheProcessedImageInDisk) {
        this.cacheProcessedImageInDisk = cacheProcessedImageInDisk;
        return this;
    }

    public boolean isCacheProcessedImageInDisk() {
        return cacheProcessedImageInDisk;
    }

    /**
     * The part of a cache key that changes the decoded bitmap (the shaper is applied when drawing
     * and is not part of it).
     */
    public String getDecodeKey() {
        StringBuilder key = new StringBuilder();
        key.append("max").append(maxWidth).append('x').append(maxHeight);
        if (resize != null) {
            key.append(";resize").append(resize);
        }
        if (imageProcessor != null) {
            key.append(';').append(imageProcessor.getKey());
        }
        if (thumbnailMode) {
            key.append(";thumb");
        }
        if (lowQuality) {
            key.append(";low");
        }
        if (decodeGif) {
            key.append(";gif");
        }
        if (correctOrientation) {
            key.append(";exif");
        }
        if (inPreferQualityOverSpeed) {
            key.append(";preferQuality");
        }
        if (bitmapConfig != null) {
            key.append(';').append(bitmapConfig.name());
        }
        return key.toString();
    }

    /**
     * The memory-cache key of this uri decoded with these options.
     */
    public String makeCacheKey(String uri) {
        return uri + "#" + getDecodeKey();
    }

    /**
     * Whether decoding with these options may change the image beyond sampling.
     */
    public boolean hasProcessing() {
        return resize != null || imageProcessor != null;
    }
}
