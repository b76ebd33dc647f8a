package me.jaldavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheUtil;

/**
 * Decodes bitmaps at a reduced size, reads image bounds, and saves bitmaps to files as JPEG or PNG.
 */
public class BitmapUtils {

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
     */
    private static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes a file at about reqWidth x reqHeight (never smaller); null if it cannot be read.
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeBitmap(String path, float reqWidth, float reqHeight) {
        return decodeBitmap(path, (int) reqWidth, (int) reqHeight);
    }

    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap decodeScaled(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeBitmap(path, reqWidth, reqHeight);
    }

    /**
     * Decodes an image into full-width slices 1000 pixels high, top to bottom, so a long image is
     * never one huge bitmap; wh receives the image's width and height. An unreadable image gives
     * an empty list, and a slice that cannot be decoded ends the list there.
     */
    public static ArrayList<Bitmap> decodeBitmaps(Context context, String path, int[] wh) {
        ArrayList<Bitmap> slices = new ArrayList<>();
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
            wh[0] = decoder.getWidth();
            wh[1] = decoder.getHeight();
            for (int top = 0; top < wh[1]; top += 1000) {
                Bitmap slice = decoder.decodeRegion(new Rect(0, top, wh[0], Math.min(top + 1000, wh[1])), null);
                if (slice == null) {
                    break;
                }
                slices.add(slice);
            }
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
        }
        return slices;
    }

    public static Bitmap decodeResource(int resId) {
        try {
            return BitmapFactory.decodeResource(App.appContext.getResources(), resId);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes an asset image scaled to exactly width x height; null if it cannot be read.
     */
    public static Bitmap decodeAssetBitmap(Context context, String assetPath, int width, int height) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null || width <= 0 || height <= 0
                    || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
                return bitmap;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The pixel size of an image file as a rect at 0,0; an empty rect when it cannot be read.
     */
    public static Rect getImageSize(String path) {
        Rect rect = new Rect();
        if (TextUtils.isEmpty(path)) {
            return rect;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            rect.set(0, 0, options.outWidth, options.outHeight);
        }
        return rect;
    }

    public static Rect getImageBounds(String path) {
        return getImageSize(path);
    }

    public static Rect getBitmapBounds(String path) {
        return getImageSize(path);
    }

    public static String getMimeType(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outMimeType != null ? options.outMimeType : "image/jpeg";
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A width x height bitmap holding a rounded rect of fillColor inset by shadowRadius, with a
     * shadow of shadowColor moved by dx, dy around it.
     */
    public static Bitmap createRoundRectWithShadow(int width, int height, int radius, int shadowRadius,
                                                   int dx, int dy, int shadowColor, int fillColor) {
        Bitmap bitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        paint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        RectF rect = new RectF(shadowRadius, shadowRadius, width - shadowRadius, height - shadowRadius);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return bitmap;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap scaled down so that its longer side is at most maxSide; the bitmap itself when
     * it is small enough.
     */
    private static Bitmap scaleDown(Bitmap bitmap, float maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSide <= 0 || longer <= maxSide) {
            return bitmap;
        }
        float scale = maxSide / longer;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static boolean compress(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean saveToFile(Bitmap bitmap, File file) {
        return compress(bitmap, file, 90);
    }

    /**
     * Saves the bitmap, its longer side at most maxSide, to a new cache file; null on failure.
     */
    public static File saveToFile(Bitmap bitmap, float maxSide) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = scaleDown(bitmap, maxSide);
        File file = new File(CacheUtil.getTempDir(App.appContext), System.currentTimeMillis() + "_" + bitmap.hashCode() + ".jpg");
        boolean saved = compress(scaled, file, 90);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return saved ? file : null;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, float quality) {
        return compress(bitmap, file, (int) quality);
    }

    /**
     * Saves the bitmap with its longer side at most maxSide.
     */
    public static boolean saveCompressedBitmap(Bitmap bitmap, File file, float maxSide) {
        if (bitmap == null) {
            return false;
        }
        Bitmap scaled = scaleDown(bitmap, maxSide);
        boolean saved = compress(scaled, file, 90);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return saved;
    }

    public static boolean saveScaled(Bitmap bitmap, String path, int maxSide) {
        return saveCompressedBitmap(bitmap, new File(path), maxSide);
    }

    /**
     * A copy of the bitmap with its longer side at most maxSide, also written to cacheFile.
     */
    public static Bitmap createThumbnail(Bitmap bitmap, File cacheFile, float maxSide) {
        if (bitmap == null) {
            return null;
        }
        Bitmap thumb = scaleDown(bitmap, maxSide);
        compress(thumb, cacheFile, 90);
        return thumb;
    }

    /**
     * Rewrites an image file in place with its longer side at most maxSide, at the given quality.
     */
    public static boolean compressImage(File file, float maxSide, int quality) {
        Bitmap bitmap = decodeBitmap(file.getAbsolutePath(), (int) maxSide, (int) maxSide);
        if (bitmap == null) {
            return false;
        }
        Bitmap scaled = scaleDown(bitmap, maxSide);
        boolean saved = compress(scaled, file, quality);
        recycle(scaled);
        recycle(bitmap);
        return saved;
    }

    /**
     * Writes the image file to outPath with its longer side at most maxSide; false on failure.
     */
    public static boolean compressToFile(File file, String outPath, int maxSide, int quality) {
        Bitmap bitmap = decodeBitmap(file.getAbsolutePath(), maxSide, maxSide);
        if (bitmap == null) {
            return false;
        }
        Bitmap scaled = scaleDown(bitmap, maxSide);
        boolean saved = compress(scaled, new File(outPath), quality);
        recycle(scaled);
        recycle(bitmap);
        return saved;
    }
}
