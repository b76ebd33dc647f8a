/*
 * Turns one source into a display-ready image in a fixed order: type sniffing, an early return for
 * animated GIFs, a bounds-only pass, then either a region decode for thumbnail crops or a sampled
 * whole decode that may reuse a pooled bitmap, then EXIF rotation, resize and the processor. Each
 * later step that makes a new bitmap hands the replaced one to the BitmapPool. computeSampleSize
 * and thumbnailRegion, both steered by the SizeFilter, give the sample and the crop rectangle.
 */
package com.allaren.image.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.allaren.image.drawable.GifDrawable;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.pool.BitmapPool;
import com.allaren.image.pool.BitmapPoolUtils;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ScaleOptions;
import com.allaren.image.util.DecodeException;
import com.allaren.image.util.ImageType;
import com.allaren.image.util.ImageTypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a file or a byte array within the options: GIF animation, sampling to the maximum size
 * (inSampleSize), the thumbnail crop, EXIF orientation, resize and the processor.
 */
public class ImageDecoder {

    /** Largest side a decoded bitmap may have, a common GPU texture limit. */
    private static final int MAX_TEXTURE = 4096;

    /**
     * What a decode produced: an animated GIF, or a bitmap that may have been processed.
     */
    public static class Result {
        public GifDrawable gif;
        public Bitmap bitmap;
        public ImageSourceInfo info;
        /** Whether the bitmap differs from the source beyond sampling. */
        public boolean processed;
    }

    private final SizeFilter sizeFilter;
    private final BitmapPool pool;
    private final DisplayMetrics metrics;

    public ImageDecoder(SizeFilter sizeFilter, BitmapPool pool, DisplayMetrics metrics) {
        this.sizeFilter = sizeFilter;
        this.pool = pool;
        this.metrics = metrics;
    }

    /**
     * Exactly one of file and data is set. With alreadyProcessed the source is a stored result and
     * only sampled.
     */
    public Result decode(String uri, File file, byte[] data, DisplayOptions options, boolean alreadyProcessed)
            throws IOException, DecodeException {
        // Byte arrays are typed from their first 12 bytes only; data must be non-null when file is
        // null.
        ImageType type = file != null ? ImageTypeUtils.getImageType(file) : ImageTypeUtils.getImageType(head(data));
        Result result = new Result();

        // The GIF path returns before sampling, resize and the processor, so processed stays
        // false; a failed or zero-size Movie falls through to a still decode.
        if (type == ImageType.GIF && options.isDecodeGif()) {
            Movie movie = null;
            try {
                movie = file != null ? Movie.decodeFile(file.getPath()) : Movie.decodeByteArray(data, 0, data.length);
            } catch (Throwable e) {
                // no Movie support: shown still below
                e.printStackTrace();
            }
            if (movie != null && movie.width() > 0 && movie.height() > 0) {
                result.info = new ImageSourceInfo(uri, type.getMimeType(), movie.width(), movie.height());
                result.gif = new GifDrawable(movie, result.info);
                return result;
            }
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeRaw(file, data, bounds);
        // With inJustDecodeBounds only the size is read; a non-positive size means BitmapFactory
        // did not recognise the data.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new DecodeException("not an image: " + uri);
        }
        // Orientation is read only from JPEG files, never from byte arrays. For 90 and 270 the
        // info reports swapped sizes: a 4000x3000 file tagged 90 is reported as 3000x4000.
        int degrees = options.isCorrectOrientation() && file != null && type == ImageType.JPEG ? readRotation(file) : 0;
        boolean turned = degrees == 90 || degrees == 270;
        int imageWidth = turned ? bounds.outHeight : bounds.outWidth;
        int imageHeight = turned ? bounds.outWidth : bounds.outHeight;
        String mimeType = bounds.outMimeType != null ? bounds.outMimeType : type.getMimeType();
        result.info = new ImageSourceInfo(uri, mimeType, imageWidth, imageHeight);

        int maxWidth = options.getMaxWidth() > 0 ? options.getMaxWidth() : metrics.widthPixels;
        int maxHeight = options.getMaxHeight() > 0 ? options.getMaxHeight() : metrics.heightPixels;
        // A stored result was already resized and processed, so resize is dropped here and the
        // processor is skipped below.
        ScaleOptions resize = alreadyProcessed ? null : options.getResize();

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // isLowQuality wins over any bitmapConfig.
        decodeOptions.inPreferredConfig = options.isLowQuality() ? Bitmap.Config.RGB_565
                : options.getBitmapConfig() != null ? options.getBitmapConfig() : Bitmap.Config.ARGB_8888;
        decodeOptions.inPreferQualityOverSpeed = options.isInPreferQualityOverSpeed();

        Bitmap bitmap = null;
        boolean crop = resize != null && (resize.getScaleType() == null || resize.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // The crop is taken while decoding only for centre-crop resizes, a null scale type
        // counting as one, in thumbnail mode, and never for GIF or BMP.
        Rect region = crop && options.isThumbnailMode() && type != ImageType.GIF && type != ImageType.BMP
                ? thumbnailRegion(bounds.outWidth, bounds.outHeight, turned, resize) : null;
        if (region != null) {
            // The region is in the file's unrotated pixels while resize and the max sizes are in
            // display orientation, so the targets are swapped when the image is turned.
            decodeOptions.inSampleSize = computeSampleSize(region.width(), region.height(),
                    turned ? Math.min(maxHeight, resize.getHeight()) : Math.min(maxWidth, resize.getWidth()),
                    turned ? Math.min(maxWidth, resize.getWidth()) : Math.min(maxHeight, resize.getHeight()));
            bitmap = decodeRegion(file, data, region, decodeOptions);
            result.processed = bitmap != null;
        }
        // Reached without a region or when the region decode returned null; the whole image is
        // then sampled against the max size alone.
        if (bitmap == null) {
            decodeOptions.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight,
                    turned ? maxHeight : maxWidth, turned ? maxWidth : maxHeight);
            BitmapPoolUtils.setInBitmapFromPool(decodeOptions, bounds.outWidth, bounds.outHeight, mimeType, pool);
            try {
                bitmap = decodeRaw(file, data, decodeOptions);
            } catch (IllegalArgumentException e) {
                // the pooled bitmap did not fit
                decodeOptions.inBitmap = null;
                bitmap = decodeRaw(file, data, decodeOptions);
            }
        }
        if (bitmap == null) {
            throw new DecodeException("decode failed: " + uri);
        }

        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            // The original goes back to the pool only when createBitmap made a new bitmap.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                BitmapPoolUtils.freeBitmapToPool(bitmap, pool);
                bitmap = rotated;
            }
        }

        if (resize != null && resize.getWidth() > 0 && resize.getHeight() > 0
                && !sizeFilter.shouldSkipResize(resize.getWidth(), resize.getHeight(), bitmap.getWidth(), bitmap.getHeight())) {
            Bitmap resized = resize(bitmap, resize);
            // processed turns true only if resize produced a new bitmap.
            if (resized != bitmap) {
                BitmapPoolUtils.freeBitmapToPool(bitmap, pool);
                bitmap = resized;
                result.processed = true;
            }
        }

        // processed is set even when the processor returns the same bitmap or null; a null result
        // keeps the current bitmap.
        if (!alreadyProcessed && options.getImageProcessor() != null) {
            Bitmap processed = options.getImageProcessor().process(bitmap);
            if (processed != null && processed != bitmap) {
                BitmapPoolUtils.freeBitmapToPool(bitmap, pool);
                bitmap = processed;
            }
            result.processed = true;
        }
        result.bitmap = bitmap;
        return result;
    }

    /**
     * The power-of-two sample that brings the image within max size (times the filter's factor)
     * and the texture limit. A long image is held to the width only, a wide one to the height.
     */
    int computeSampleSize(int width, int height, int maxWidth, int maxHeight) {
        // With factor 1 and neither long nor wide, 4000x3000 against 1080x1920 rejects samples 1
        // and 2 (4000 and 2000 exceed 1080) and stops at 4, giving 1000x750. Integer division is
        // used, and a factor below 1 is raised to 1.
        float factor = Math.max(1f, sizeFilter.getMaxSizeFactor());
        boolean longImage = sizeFilter.isLongImage(width, height);
        boolean wideImage = sizeFilter.isWideImage(width, height);
        int sample = 1;
        // The texture limit holds whatever the shape, so a 20000-pixel-tall long image still needs
        // a sample of 8, giving 2500.
        while ((!wideImage && width / sample > maxWidth * factor)
                || (!longImage && height / sample > maxHeight * factor)
                || width / sample > MAX_TEXTURE || height / sample > MAX_TEXTURE) {
            sample *= 2;
        }
        return sample;
    }

    private Rect thumbnailRegion(int width, int height, boolean turned, ScaleOptions resize) {
        int rw = turned ? resize.getHeight() : resize.getWidth();
        int rh = turned ? resize.getWidth() : resize.getHeight();
        // No region when a side is non-positive, when the filter skips the resize, or when the
        // aspect ratios differ by under 5% of the target's.
        if (rw <= 0 || rh <= 0 || sizeFilter.shouldSkipResize(rw, rh, width, height)) {
            return null;
        }
        float target = (float) rw / rh;
        float source = (float) width / height;
        if (Math.abs(source - target) < 0.05f * target) {
            return null;
        }
        // 4000x3000 into a square target gives w = 3000 and Rect(500, 0, 3500, 3000), the centre
        // column; a taller source loses top and bottom instead.
        if (source > target) {
            int w = Math.round(height * target);
            return new Rect((width - w) / 2, 0, (width - w) / 2 + w, height);
        }
        int h = Math.round(width / target);
        return new Rect(0, (height - h) / 2, width, (height - h) / 2 + h);
    }

    private static Bitmap decodeRegion(File file, byte[] data, Rect region, BitmapFactory.Options options) {
        try {
            BitmapRegionDecoder decoder = file != null ? BitmapRegionDecoder.newInstance(file.getPath(), false)
                    : BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            try {
                return decoder.decodeRegion(region, options);
            } finally {
                // The decoder is recycled even when decodeRegion throws; any Throwable,
                // out-of-memory included, becomes null and the caller decodes the whole image.
                decoder.recycle();
            }
        } catch (Throwable e) {
            // a whole decode follows
            return null;
        }
    }

    private static Bitmap decodeRaw(File file, byte[] data, BitmapFactory.Options options) {
        return file != null ? BitmapFactory.decodeFile(file.getPath(), options)
                : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap resize(Bitmap bitmap, ScaleOptions resize) {
        int rw = resize.getWidth();
        int rh = resize.getHeight();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        ImageView.ScaleType scaleType = resize.getScaleType();
        RectF dst = new RectF(0, 0, rw, rh);
        int outW = rw;
        int outH = rh;
        // Fit types keep the aspect ratio and size the output to the scaled bitmap: 200x100 into
        // 100x100 gives 100x50.
        if (scaleType == ImageView.ScaleType.FIT_CENTER || scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            float scale = Math.min((float) rw / bw, (float) rh / bh);
            outW = Math.max(1, Math.round(bw * scale));
            outH = Math.max(1, Math.round(bh * scale));
            dst.set(0, 0, outW, outH);
        } else if (scaleType != ImageView.ScaleType.FIT_XY) {
            // centre crop
            float scale = Math.max((float) rw / bw, (float) rh / bh);
            // Centre crop scales to cover the target and centres dst, which overhangs the canvas:
            // 200x100 into 100x100 gives dst (-50, 0, 150, 100), clipping 50 pixels per side.
            // FIT_XY keeps dst at the full target and stretches.
            float w = bw * scale;
            float h = bh * scale;
            dst.set((rw - w) / 2f, (rh - h) / 2f, (rw + w) / 2f, (rh + h) / 2f);
        }
        // Nothing is drawn when output and destination already match the bitmap; the same object
        // is returned so the caller frees nothing.
        if (outW == bw && outH == bh && dst.width() == bw && dst.height() == bh) {
            return bitmap;
        }
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap out = Bitmap.createBitmap(outW, outH, config);
        new Canvas(out).drawBitmap(bitmap, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    private static int readRotation(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flip and transpose orientations fall under default and are treated as unrotated.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static byte[] head(byte[] data) {
        byte[] head = new byte[12];
        // A source shorter than 12 bytes leaves the rest of head as zeros.
        System.arraycopy(data, 0, head, 0, Math.min(data.length, head.length));
        return head;
    }

    /**
     * Reads a stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
