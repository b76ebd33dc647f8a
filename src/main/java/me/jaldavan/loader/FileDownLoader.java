/*
 * Synchronously downloads a url into its disk cache file at Cache.getCachePath and reports success
 * as a boolean. For chat images it then writes a compressed copy beside the file with a .thumb
 * suffix, which ImageLoader's thumbnail lookup reads before the full file.
 */
package me.jaldavan.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import me.jaldavan.cache.Cache;
import me.jaldavan.net.HttpService;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.Utils;

public class FileDownLoader {
    public static boolean downLoad(Context context, String url) {
        return downLoad(context, url, false);
    }

    /**
     * Returns false when no SD card is available, when the copy fails or when anything throws;
     * exceptions are printed rather than thrown. The response body is fetched before the SD card
     * check.
     */
    public static boolean downLoad(Context context, String url, boolean isChatImage) {
        ResponseBody body = null;
        try {
            new HttpService(context);
            body = HttpService.downloadFile(context, url);
            InputStream mInStream = body.byteStream();

            if (!Utils.isSDCardEnable()) {
                return false;
            } else {
                OutputStream outputStream = new FileOutputStream(Cache.getCachePath(
                        context, url));
                if (!IOUtils.inputStreamToOutputStream(mInStream, outputStream)) {
                    return false;
                }
                if (isChatImage) {
                    Log.d("ImageLoader", "downLoad="+url);
                    createChatThumbBitmap(Cache.getCachePath(context, url));//先截取保存一份缩略图
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors from closing the body are caught as well, so the method still returns
            // normally.
            try {
                body.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static void createChatThumbBitmap(String filePath) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(filePath, null);
        if (bitmap == null) {
            return;
        }
        String thumbPath = filePath + ".thumb";
        // Only the .thumb file is needed here, so the compressed bitmap is recycled as soon as it
        // has been written.
        Bitmap result = BitmapUtils.compressImage(bitmap, thumbPath, ChatImageParams.MAX_SIZE);
        if (result != null && !result.isRecycled()) {
            result.recycle();
        }
    }
}
