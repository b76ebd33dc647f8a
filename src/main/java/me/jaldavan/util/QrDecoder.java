/*
 * Decodes a QR code from an image file on disk and returns ZXing's Result, or null when the path
 * is empty, the image cannot be decoded or no code is found. The file is first read for its bounds
 * only, then decoded again downsampled so its height lands near 200 pixels. The bitmap is
 * converted once into a greyscale byte array by the nested luminance source, binarised by
 * HybridBinarizer, and read by QRCodeReader with a UTF-8 character-set hint.
 */
package me.jaldavan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;

import java.util.Hashtable;

public class QrDecoder {

    /**
     * Returns null rather than throwing: every exception from the reader is caught and printed, so
     * callers only need a null check.
     */
    public static com.google.zxing.Result decodeQr(String path) {
        if (FileUtils.isEmptyPath(path)) return null;
        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        //设置二维码内容的编码
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        BitmapFactory.Options options = new BitmapFactory.Options();
        //先获取原大小
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
        // pixels; the flag must be cleared before the real decode below.
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false; // 获取新的大小
        // Integer division of the height by 200, for example 1000 px gives 5 and 150 px gives 0,
        // clamped to 1 on the next line; BitmapFactory rounds inSampleSize down to a power of two,
        // so 5 decodes at one quarter size.
        int sampleSize = (int) (options.outHeight / (float) 200);
        if (sampleSize <= 0) sampleSize = 1;
        options.inSampleSize = sampleSize;
        Bitmap original = BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file gives a null bitmap here, also after a failed bounds pass
        // left outHeight negative and the sample size fell back to 1.
        if (original == null || original.getWidth() == 0 || original.getHeight() == 0) {
            return null;
        }
        BitmapLuminanceSource source = new BitmapLuminanceSource(original);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
        com.google.zxing.qrcode.QRCodeReader multiFormatReader = new com.google.zxing.qrcode.QRCodeReader();
        com.google.zxing.Result result = null;
        try {
            result = multiFormatReader.decode(binaryBitmap, hints);
        } catch (com.google.zxing.NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Safe to recycle once decoding is over, because the luminance source copied every
            // pixel into its own array in its constructor.
            BitmapUtils.recycle(original);
        }

        return result;
    }

    /**
     * Adapts an Android Bitmap to ZXing's LuminanceSource by precomputing one luminance byte per
     * pixel, row by row, stored at index y * width + x.
     */
    private static class BitmapLuminanceSource extends LuminanceSource {
        private final byte[] luminances;

        /**
         * @param bitmap The bitmap to decode.
         */
        public BitmapLuminanceSource(Bitmap bitmap) {
            super(bitmap.getWidth(), bitmap.getHeight());
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // Convert the entire image to a greyscale array up front.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            luminances = new byte[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[offset + x];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    // Equal channels need no mixing; otherwise (r + 2g + b) / 4 is used, e.g.
                    // r=200, g=100, b=0 gives 400 >> 2 = 100, and results above 127 are stored as
                    // negative bytes that ZXing reads back as unsigned.
                    if (r == g && g == b) {
                        // Image is already greyscale, so pick any channel.
                        luminances[offset + x] = (byte) r;
                    } else {
                        // Calculate luminance cheaply, favoring green.
                        luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
                    }
                }
            }
        }

        @Override
        public byte[] getMatrix() {
            // Returns the internal array itself, so callers must not modify it.
            return luminances;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // Rows outside 0..height-1 are rejected; the caller's buffer is reused when it holds
            // at least width bytes, otherwise a new one is allocated and returned.
            if (y < 0 || y >= this.getHeight()) {
                throw new IllegalArgumentException("Requested row is outside the image: " + y);
            }
            int width = getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminances, y * width, row, 0, width);
            return row;
        }
    }
}
