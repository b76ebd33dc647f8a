/*
 * Builds file-system locations: a root folder under external storage, a disk cache folder for
 * URL-keyed files, and a folder and file name for saved images. getCachePath hashes the URL
 * through getCacheKey and places '<key>.cache' under getFileDiskCacheDir. getImgSavePath asks
 * getSaveImageDir for the media store's image folder and falls back to getRootDir when that yields
 * null. Each method that returns a folder tries to create it first.
 */
package me.jaldavan.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.jaldavan.App;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.Md5Utils;

public class Cache {

    /**
     * Returns the absolute path of the 'adore' folder at the external storage root, ending in '/'
     * so a file name can be appended directly; the folder is created if absent.
     */
    public static String getRootDir() {
        File file = new File(Environment.getExternalStorageDirectory() + "/adore/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/";
    }

    public static File getFileDiskCacheDir(Context context) {
        return getDiskCacheDir(context, "files");
    }

    /**
     * Picks the app's external cache directory when external storage is mounted or not removable,
     * else the internal cache directory, then appends 'adore/<uniqueName>' and creates it;
     * getFileDiskCacheDir passes 'files'.
     */
    private static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        File file = new File(cachePath + File.separator + "adore" + File.separator + uniqueName);
        file.mkdirs();

        return file;
    }

    /**
     * Lowercases the result of Md5Utils.md5 with length argument 16, so one URL always maps to the
     * same key and its cached file can be found again.
     */
    public static String getCacheKey(String url) {
        return Md5Utils.md5(url, 16).toLowerCase();
    }

    public static String getCachePath(Context context, String url) {
        File file = new File(getFileDiskCacheDir(context), getCacheKey(url) + ".cache");
        return file.getAbsolutePath();
    }

    //获取保存图片的目录
    public static String getSaveImageDir() {
        // Finds the shared image folder by inserting a temporary MediaStore image row, reading its
        // DATA path, cutting off the file name and appending 'adore/'; the finally block deletes
        // that row whether or not the read worked.
        String imgFolder = "";
        try {
            if (StringUtils.isEmpty(imgFolder)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                ContentResolver contentResolver = App.appContext.getContentResolver();
                Uri tempImgUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(tempImgUri, null, null, null, null);
                    int count = cursor.getCount();
                    if (count > 0) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String path = cursor.getString(columnIndex);
                        if (StringUtils.isNotEmpty(path)) {
                            // Keeps everything up to and including the last '/', e.g.
                            // '/storage/emulated/0/Pictures/x.jpg' becomes
                            // '/storage/emulated/0/Pictures/'.
                            String absolutePath = path.substring(0, path.lastIndexOf("/") + 1);//去除文件名称
                            if (absolutePath != null && absolutePath.startsWith("/") && absolutePath.endsWith("/")) {
                                imgFolder = absolutePath + "adore/";
                            }
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                    //删除临时插入的图片记录
                    if (tempImgUri != null) contentResolver.delete(tempImgUri, "", null);
                }
            }

        } catch (Exception e) {
            // Any exception leaves imgFolder empty, so the method returns null and getImgSavePath
            // falls back to the root folder.
            Log.w("Cache", "Failed to look up the image save folder", e);
        }
        if (!StringUtils.isEmpty(imgFolder)) {//创建目录
            File file = new File(imgFolder);
            if (!file.exists()) file.mkdirs();
            return file.getAbsolutePath() + "/";
        }
        return null;
    }

    /**
     * 获得保存图片的路径.
     *
     * @param imgUrl 网络图片地址
     *
     * @return 保存图片的路径
     */
    public static String getImgSavePath(String imgUrl) {
        // MimeTypeMap gives the extension without a dot, e.g. 'png' for '.../a.png', so a dot is
        // added; an empty result becomes '.jpg'.
        String ext = MimeTypeMap.getFileExtensionFromUrl(imgUrl);
        if (StringUtils.isEmpty(ext)) ext = ".jpg";
        else ext = "." + ext;
        // If getSaveImageDir returns null, the app root folder is used instead. Names have second
        // resolution, so two saves within the same second get the same path.
        String saveDir = getSaveImageDir();
        if (saveDir == null) saveDir = getRootDir();
        String imgFilePath = saveDir + "adore_" + (new SimpleDateFormat("M-dd_HH-mm-ss")).format(new Date()) + ext;
        return imgFilePath;
    }
}
