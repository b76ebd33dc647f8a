/*
 * Shrinks, rotates and re-encodes image files and bitmaps, and borrows and returns bitmap memory
 * through the image engine's shared pool when that engine is present. init must run first to set
 * the static engine. Until it does, or if the engine class cannot be loaded, the pool helpers fall
 * back to plain allocation and plain recycle. compressImageTo and decodeSampledBitmap share one
 * pattern: a bounds-only decode, a power-of-two inSampleSize, a real decode into a pooled bitmap
 * where possible, then a Matrix pass for EXIF rotation and any remaining scale.
 */
package com.allaren.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.allaren.image.ImageEngine;
import com.allaren.image.pool.BitmapPool;
import com.allaren.image.pool.BitmapPoolUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Null until init succeeds; every pool path checks it and degrades instead of failing.
     */
    private static ImageEngine imageEngine;

    public enum ImageFormat {
        JPG, PNG, GIF, UNKNOWN
    }

    /**
     * Returns without setting the engine when the engine class is absent. An Activity is swapped
     * for its application context, so the static engine never holds the Activity.
     */
    public static void init(Context context) {
        if (!ImageLoaderChecker.isImageLoaderAvailable()) {
            Log.e("BitmapUtils", "主项目没有引入图片加载");
            return;
        }

        imageEngine = ImageEngine.getInstance(context instanceof Activity ? context.getApplicationContext() : context);
    }

    /**
     * 回收图片到pool, 这里可能回收失败; pool不可用时直接释放bitmap并返回false
     */
    public static boolean recycleToPool(Bitmap bitmap) {
        // Without a pool the bitmap cannot be handed back, so a still-live bitmap is recycled here
        // and false is returned.
        if (bitmap == null || bitmap.isRecycled() || imageEngine == null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        }
        boolean flag = BitmapPoolUtils.freeBitmapToPool(bitmap, imageEngine.getConfiguration().getBitmapPool());
        if (flag) {
            Log.i("BitmapUtils", "freeBitmapToPoll. success");
        }
        return flag;
    }

    /**
     * Overwrites the source file in place and returns the same File whether or not compression
     * succeeded.
     */
    public static File compressImage(File file, float reqwidth, int quality) {
        if (file != null && file.exists() && reqwidth > 0) {
            compressImageTo(file, file.getAbsolutePath(), reqwidth, quality);
        }
        return file;
    }

    /**
     * 关闭流 需要捕获异常
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据文件格式压缩文件
     *
     * @desc 根据inSampleSize压缩, png保持png, 其他格式转成jpg
     */
    public static boolean compressImageTo(File srcImage, String dstFilePath, float reqwidth, int quality) {
        if (srcImage == null || !srcImage.exists() || reqwidth <= 0) {
            return false;
        }

        File srcFile = srcImage;
        File dstFile = new File(dstFilePath);

        try {
            // 格式
            ImageFormat format = getImageFormat(srcFile);
            // 先大概读取宽高
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only fills outWidth, outHeight and outMimeType; no pixels are allocated.
            BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);

            int width = options.outWidth;
            int height = options.outHeight;

            // 要返回的缩放后的bitmap
            Bitmap target = null;
            // 计算缩放比例
            float scale = 0f;
            // Resizing happens only when the shorter side exceeds reqwidth, so images are never
            // enlarged. For 8000x6000 with reqwidth 1000, computeSampleSize gives 2, the decode is
            // 4000x3000, and scale = 1000/6000*2 ≈ 0.333, giving about 1333x1000.
            if (Math.min(width, height) > reqwidth) {
                options.inSampleSize = computeSampleSize((int) reqwidth, width, height);
                // The factor is multiplied by inSampleSize because the decoded bitmap is already
                // that many times smaller than the bounds-pass size used here.
                scale = width < height ? reqwidth / width * options.inSampleSize : reqwidth / height * options.inSampleSize;
            }
            options.inJustDecodeBounds = false;
            // Must follow the bounds decode, because it reads the out* fields that decode filled
            // in.
            setInBitmapFromPool(options);
            Bitmap oritmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
            int rotationAngle = readExifRotation(srcFile.getAbsolutePath());
            // 修改过大小了需要用矩阵修正一下旋转
            if (scale > 0f || rotationAngle != 0) {
                // 图像的缩放
                Matrix matrix = new Matrix();
                // The scale is uniform, so applying it after the rotation does not change the
                // output size.
                matrix.setRotate(rotationAngle);
                if (scale > 0f) {
                    matrix.postScale(scale, scale);
                }
                target = Bitmap.createBitmap(oritmap, 0, 0, oritmap.getWidth(), oritmap.getHeight(), matrix, false);
                // The decoded bitmap is recycled once its rotated or scaled copy exists.
                oritmap.recycle();
            } else {
                target = oritmap;
            }
            // 文件输出
            FileOutputStream fos = new FileOutputStream(dstFile);
            // 分辨率过大处理,加大压缩
            if (quality > 50 && (width * scale > 4000.0F ||
                    height * scale > 4000.0F)) {
                quality -= 20;
            }
            // PNG stays PNG; JPG, GIF and UNKNOWN sources are all written as JPEG.
            CompressFormat compressFormat = format == ImageFormat.PNG ? CompressFormat.PNG : CompressFormat.JPEG;
            boolean saved = false;
            try {
                saved = target.compress(compressFormat, quality, fos);
                // The stream is closed here only on success; closeQuietly in finally covers every
                // path, and a second close on a closed FileOutputStream does nothing.
                if (saved) {
                    fos.flush();
                    fos.close();
                }
            } finally {
                closeQuietly(fos);
            }
            // 释放bitmap
            target.recycle();
            // 成功
            return saved;
        } catch (Throwable tr) {
            // Throwable also catches errors such as OutOfMemoryError, which turn into a false
            // result.
            tr.printStackTrace();
            return false;
        }
    }

    /**
     * 根据缩放比例进行计算, 要求宽高为0时不限制
     */
    private static int computeRegionSampleSize(int reqwidth, int reqheight, int width, int height) {
        // A required side of 0 or less is ignored. For 4000x3000 with reqwidth 1000 and reqheight
        // 0, the halfWidth 2000 passes 2000/1 and 2000/2 against 1000, so the sample size becomes
        // 4 and the decode is 1000x750.
        int sampleSize = 1;
        // 比较大小
        if (height <= reqheight && width <= reqwidth) {
            return sampleSize;
        }
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // Halves of width and height are each compared against their own required side.
        while ((reqheight > 0 && (halfHeight / sampleSize) >= reqheight)
                || (reqwidth > 0 && (halfWidth / sampleSize) >= reqwidth)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * 根据缩放比例进行计算
     */
    private static int computeSampleSize(int reqwidth, int width, int height) {
        // Works on half the shorter side, keeps doubling while that half divided by sampleSize is
        // still above reqwidth, then steps back one power. Any result above 1 therefore leaves the
        // decoded shorter side above twice reqwidth, and the Matrix scale does the rest. For 6000
        // and reqwidth 1000, the loop reaches 4 and 2 is returned.
        int sampleSize = 1;
        // 比较大小
        if (width < height) {
            int targetWidth = width / 2;
            while ((targetWidth / sampleSize) > reqwidth) {
                sampleSize *= 2;
            }
        } else {
            int targetHeight = height / 2;
            while ((targetHeight / sampleSize) > reqwidth) {
                sampleSize *= 2;
            }
        }

        if (sampleSize > 1) sampleSize /= 2;

        return sampleSize;
    }

    /**
     * 返回照片要旋转的角度
     *
     * @desc 返回角度也就是要显示修正图片方向时图像应该旋转的角度
     */
    public static int readExifRotation(String path) {
        // 返回角度定义
        int rotationAngle = 0;
        // An unreadable file makes the ExifInterface constructor throw IOException, which is
        // caught and reported as 0 degrees.
        try {
            ExifInterface exif = new ExifInterface(path);
            // 获取方向值
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure-rotation orientations give an angle; normal, missing and
            // mirrored orientations all give 0.
            switch (orientation) {
                // 默认不需要旋转
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotationAngle;
    }

    /**
     * 获取图片格式
     */
    @WorkerThread
    public static ImageFormat getImageFormat(File file) {
        ImageFormat result = ImageFormat.UNKNOWN;
        try {
            // Reads the leading signature bytes directly, so the result does not depend on the
            // file extension. Any failure to open or read leaves UNKNOWN.
            BufferedInputStream strema = new BufferedInputStream(new FileInputStream(file));
            strema.mark(6);
            byte data[] = new byte[8];
            // A short read leaves the remaining array slots at zero, and those slots take part in
            // the comparisons below.
            if (strema.read(data) != -1) {
                if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                    // 获取是否是gif
                    result = ImageFormat.GIF;
                } else if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) {
                    // 获取是否是jpeg
                    result = ImageFormat.JPG;
                } else if (data[0] == (byte) 137 && data[1] == 80 && data[2] == 78 && data[3] == 71 && data[4] == 13 && data[5] == 10 && data[6] == 26 && data[7] == 10) {
                    // 获取是否是png
                    result = ImageFormat.PNG;
                }
            }
            strema.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Nullable
    public static Bitmap decodeSampledBitmap(@NonNull String image, @IntRange(from = 0) int maxWidth, @IntRange(from =
            0) int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode; an outWidth or outHeight of -1 below means the file could not be
        // decoded.
        BitmapFactory.decodeFile(image, options);
        options.inJustDecodeBounds = false;

        int width = options.outWidth;
        int height = options.outHeight;

        if (height == -1 || width == -1) {
            return null;
        }

        // 过大的就要缩小
        if (((width >= maxWidth || maxWidth <= 0) && maxWidth != 0)
                || ((height >= maxHeight || maxHeight <= 0) && maxHeight != 0)) {
            options.inSampleSize = computeRegionSampleSize(maxWidth, maxHeight, width, height);
        }
        setInBitmapFromPool(options);
        Bitmap bitmap = BitmapFactory.decodeFile(image, options);
        // The EXIF data is read twice, once to test and once to rotate. The rotated copy uses
        // filtering and replaces the decoded bitmap, which is recycled.
        if (readExifRotation(image) != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(readExifRotation(image));
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return saveBitmapWithFormat(bitmap, file, CompressFormat.JPEG);
    }

    /**
     * limitSize is compared in KB against the uncompressed pixel size, not against the encoded
     * file size.
     */
    public static boolean saveBitmapWithSizeLimit(Bitmap bitmap, File file, float limitSize) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            int byteCount = (bitmap.getRowBytes() * bitmap.getHeight());
            int quality = 100;
            // 超过limitSize ，压缩图片
            if (byteCount / 1024 > limitSize) {
                // For a 4096 KB bitmap with limitSize 200, quality = (int)(200/4096*100) = 4.
                quality = (int) ((limitSize / (byteCount / 1024)) * 100);
            }

            // The output file has already been opened, and so created or truncated, before this
            // check.
            if (bitmap.isRecycled()) {
                return false;
            }
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileOutputStream);
        }
        return false;
    }

    public static boolean saveBitmapWithFormat(Bitmap bitmap, File file, CompressFormat format) {
        return saveBitmapWithQuality(bitmap,file,format,100);
    }

    public static boolean saveBitmapWithQuality(Bitmap bitmap, File file, CompressFormat format,int quality) {
        FileOutputStream outputBody = null;
        // Null input returns false before any file is opened, so the target file is left
        // untouched.
        if (file == null || bitmap == null) {
            return false;
        }
        try {
            outputBody = new FileOutputStream(file);
            // Any exception from opening or writing makes the method return false, and the stream
            // is closed on every path.
            boolean saved = bitmap.compress(format, quality, outputBody);
            if (saved) {
                outputBody.flush();
            }
            // Reports the result of compress when no exception occurs.
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outputBody);
        }
        return false;
    }

    public static boolean setInBitmapFromPool(BitmapFactory.Options options) {
        // inBitmap reuse needs API 11 or later, so older devices get no reuse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        }

        if (options != null && imageEngine != null) {
            BitmapPool bitmapPool = imageEngine.getConfiguration().getBitmapPool();
            // The pool is matched against the out* fields of a prior bounds decode, so those must
            // already be filled.
            boolean results = BitmapPoolUtils.setInBitmapFromPool(options, options.outWidth, options.outHeight, options.outMimeType, bitmapPool);
            if (results) {
                Log.i("BitmapUtils", "setInBitmapFromPool. options=" + options.outWidth + " " + options.outHeight + " " + options.inPreferredConfig);
            }
            return results;
        }
        return false;
    }

    @NonNull
    public static Bitmap obtainBitmap(int w, int h, @NonNull Bitmap.Config config) {
        // Without an engine a fresh bitmap is allocated; otherwise the pool decides whether to
        // reuse or create one.
        if (imageEngine == null) {
            return Bitmap.createBitmap(w, h, config);
        }
        Bitmap bitmap = imageEngine.getConfiguration().getBitmapPool().getOrMake(w, h, config);
        Log.i("BitmapUtils", "getOrMake. options=" + w + "  " + h + " " + config);
        return bitmap;
    }

    /**
     * 按宽度缩放后保存为jpeg, 并释放原bitmap
     */
    @Nullable
    public static Bitmap scaleAndSaveJpeg(Bitmap bitmap, String dstFilePath, float reqwidth) {
        if (reqwidth <= 0 || bitmap == null) {
            return null;
        }

        try {
            int width = bitmap.getWidth();
            // 要返回的bitmap
            Bitmap target = null;
            // 计算缩放比例
            float scale = width > reqwidth ? reqwidth / ((float) width * 1.0f) : 0.0f;
            //修改bitmap大小
            Matrix matrix = new Matrix();

            if (scale > 0f) {
                matrix.postScale(scale, scale);
            }

            // With an identity matrix over the full area, createBitmap may return the source
            // itself when the source is immutable, which is why the identity check below is
            // needed.
            target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            FileOutputStream fos = new FileOutputStream(dstFilePath);
            try {
                // A false from compress still leads on to the recycle and return below; only a
                // thrown error yields null.
                if (target.compress(CompressFormat.JPEG, 100, fos)) {
                    fos.flush();
                    fos.close();
                }
            } finally {
                closeQuietly(fos);
            }

            // The source is recycled on success only, unless it is itself returned; on failure the caller still owns it.
            if (target != bitmap) {
                bitmap.recycle();
            }
            return target;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

}
