/*
 * Downloads the body at a URL and copies it into a cache file chosen from the context and URL,
 * returning whether the copy succeeded. Any exception is logged and gives false, and the response
 * body is passed to closeQuietly on every path.
 */
package me.jaldavan.component;

import android.content.Context;

import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;

import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.http.ApiRequester;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;

public class FileDownloader {

    public static boolean downloadFile(Context context, String url) {
        ResponseBody body = null;
        try {
            body = ApiRequester.downloadBody(url);
            InputStream ins = body.byteStream();
            // Without writable storage nothing is written and false is returned.
            if (DensityUtils.isStorageWritable()) {
                return FileUtils.copyStreamBuffered(ins, new FileOutputStream(CacheUtil.getCacheFile(context, url)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.closeQuietly(body);
        }
        return false;
    }

}
