/*
 * Central helper for the app's on-disk storage: it resolves and creates cache, files and gallery
 * directories, builds timestamped or hashed file names, and stores serialized objects. Directory
 * lookups fall back from external storage to internal storage and then to a fixed path under the
 * package's data folder. getCacheSignature and clearAllCaches apply the same age and suffix rules
 * to the same folders, so the size reported matches what clearing removes. The age checks compare
 * ServerClock time with each file's lastModified against two intervals, where the older one is
 * four times the newer one.
 */
package me.jaldavan.data.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.allaren.image.ImageEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.ServerClock;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.helper.Md5Utils;

/**
 * 缓存功能统一接管类
 *
 */
public class CacheUtil {

    /**
     * Age threshold in milliseconds for files in the files cache directory; it is four times
     * DEFAULT_CACHE_INTERVAL_MS.
     */
    private static final long DEFAULT_CACHE_INTERVAL_MS_OLD = 86400000L;

    private static final long DEFAULT_CACHE_INTERVAL_MS = 21600000L;

    /**
     * 获取文件夹大小
     */
    public static long sizeOf(File folder, FilenameFilter filter) {
        // Returns the size counted so far if an exception is thrown; listFiles returns null for a
        // path that is not a readable directory, so the result is then 0.
        long size = 0;
        try {
            File[] files = filter == null ? folder.listFiles() : folder.listFiles(filter);
            int count = files.length;

            for (int index = 0; index < count; ++index) {
                File file = files[index];
                // The filter also applies to subdirectory names: a directory is only descended
                // into if the filter accepts it.
                size += file.isDirectory() ? sizeOf(file, filter) : file.length();
            }
            return size;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 获取文件目录
     *
     * @return 返回缓存文件夹下的 files 目录
     */
    public static File getFilesCacheDir(Context context) {
        return ensureCacheDir(context, "files");
    }

    public static File getCacheSubDir(Context context, String subDir) {
        return ensureCacheDir(context, subDir);
    }

    /**
     * 获取缓存文件路径, 文件名为 fileName 的哈希值加后缀
     *
     * @param fileName 文件名
     * @param dat      .cache/.dat/.thumb
     */
    public static String getCachePath(Context context, String fileName, String dat) {
        File tpmDir = getFilesCacheDir(context);
        // Example: hashKey(fileName) followed by ".cache", placed in the files cache directory, so
        // the same name always maps to the same path.
        return new File(tpmDir, hashKey(fileName) + dat).getAbsolutePath();
    }

    /**
     * 获取后缀为 .cache 的缓存文件路径
     *
     * @param fileName 文件名
     */
    public static String getCacheFile(Context context, String fileName) {
        return getCachePath(context, fileName, ".cache");
    }

    /**
     * 获取存储根路径
     *
     * @return /mnt/sdcard/
     */
    public static String getStorageRoot() {
        File rootDir = DensityUtils.hasExternalStorage() ? Environment.getExternalStorageDirectory() : App.appContext.getCacheDir();
        // Wraps the same path again so that a missing root can be created with mkdirs before the
        // absolute path is returned.
        File customSavedir = new File(rootDir.getPath());
        if (!customSavedir.exists()) {
            customSavedir.mkdirs();
        }
        return customSavedir.getAbsolutePath();
    }


    /**
     * 计算签名
     */
    public static String hashKey(String key) {
        // Lowercased result of Md5Utils.md5 with argument 16, so the key is stable for the same
        // input.
        return Md5Utils.md5(key, 16).toLowerCase();
    }

    /**
     * 计算当前所有缓存的大小
     */
    @CheckResult
    @WorkerThread
    public static String getCacheSignature(Context context) {
        // Adds the sizes clearAllCaches can remove: stale or old files, expired temp files, the
        // whole files/adore folder, and the image engine disk cache.
        long v = sizeOf(getFilesCacheDir(context), (dir, filename) ->
                isStaleCacheFile(dir, filename)) +
                sizeOf(getTempDir(context), (dir, filename) ->
                        isCacheExpired(dir, filename)) +
                sizeOf(ensureFilesDir(context, "adore"), null) +
                ImageEngine.with(context).getConfiguration().getDiskCache().getSize();
        // Formats the summed byte count into a readable size string with StringUtils.formatSize.
        return StringUtils.formatSize(v);
    }

    /**
     * 删除指定文件或者文件夹
     */
    public static boolean deleteRecursive(File file, FilenameFilter filter) {
        // A plain file is deleted and the result of that delete is returned; null gives false.
        if (file == null || !file.isDirectory()) {
            return file != null && file.delete();
        } else {
            // Only the children accepted by the filter are deleted, recursively, and the loop
            // stops at the first failure; the directory passed in is never deleted itself, and an
            // empty one returns true.
            String[] children = filter == null ? file.list() : file.list(filter);
            int count = children.length;

            for (int index = 0; index < count; ++index) {
                String child = children[index];
                if (!deleteRecursive(new File(file, child), filter)) {
                    return false;
                }
            }
            return true;
        }
    }

    // region Disk

    /**
     * 获取表情文件目录
     *
     * @return 返回 files/emoticon
     */
    public static File getEmoticonDir(Context context) {
        return ensureFilesDir(context, "emoticon");
    }

    /**
     * 获取礼物文件目录
     *
     * @return 返回 files/gift
     */
    public static File getGiftDir(Context context) {
        return ensureFilesDir(context, "gift");
    }

    public static File getTempDir(Context context) {
        return ensureCacheDir(context, "temp");
    }
    //endregion

    /**
     * 获取相册目录下的媒体文件
     */
    public static File getTempMediaFile(Context context, String filename, int type) {
        return buildMediaFile(context, new File(getImageDir()), filename, type);
    }

    /**
     * 获取缓存目录文件
     */
    public static File getMediaFile(Context context, String filename, int type) {
        return buildMediaFile(context, getFilesCacheDir(context), filename, type);
    }

    /**
     * 生成带时间戳的媒体文件, type 为 1 时是图片, 否则是视频
     */
    private static File buildMediaFile(Context context, File dir, String filename, int type) {
        // Example: filename "cover" with type 1 gives "adore_cover" followed by the
        // yyyyMMdd-HHmmss stamp and ".jpg"; two calls within the same second with the same
        // filename give the same name.
        String prefix = "adore";
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
        String tmpName = prefix + "_" + filename + date;
        return new File(dir, tmpName + (type == 1 ? ".jpg" : ".mp4"));
    }

    //region Serializable

    /**
     * 将对象序列化至序列化文件
     */
    public static boolean writeSerializable(Serializable s, File file) {
        if (s == null || file == null) {
            return false;
        }
        boolean rel = false;
        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        try {
            fout = new FileOutputStream(file);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(s);
            oos.flush();
            // Set only after both writeObject and flush succeed, so false covers any failure in
            // opening or writing.
            rel = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(oos);
            FileUtils.closeQuietly(fout);
        }
        return rel;
    }

    /**
     * 读取序列化文件内容
     */
    public static Serializable readSerializable(File file) {
        // Null is returned for a null or missing file and for any read failure.
        Serializable s = null;
        if (file == null || !file.exists()) {
            return s;
        }
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        try {
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            s = (Serializable) oin.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // 类版本不兼容时删除旧文件
            if (e instanceof InvalidClassException) {
                // Deleting a file whose stored class no longer matches stops later reads from
                // failing on the same file.
                file.delete();
            }
        } finally {
            FileUtils.closeQuietly(oin);
            FileUtils.closeQuietly(fin);
        }
        return s;
    }
    //endregion

    //缓存大小计算,相关路径需要有区分
    private static boolean isStaleCache(File dir, String fileName) {
        // Files with the suffixes .cache, .thumb or .0 always match, whatever their age; any other
        // file matches once it is older than DEFAULT_CACHE_INTERVAL_MS_OLD. clearAllCaches uses
        // this rule to choose what it deletes.
        return fileName.endsWith(".cache") || fileName.endsWith(".thumb")
                || fileName.endsWith(".0") || ServerClock.getInstance().currentTimeMillis() -
                new File(dir, fileName).lastModified() > DEFAULT_CACHE_INTERVAL_MS_OLD;
    }

    private static boolean isStaleCacheFile(File dir, String fileName) {
        // Same rule as isStaleCache; getCacheSignature uses it, so the reported size covers the
        // same files that clearAllCaches deletes.
        return fileName.endsWith(".cache") || fileName.endsWith(".thumb")
                || fileName.endsWith(".0") || ServerClock.getInstance().currentTimeMillis() -
                new File(dir, fileName).lastModified() > DEFAULT_CACHE_INTERVAL_MS_OLD;
    }

    private static boolean isCacheExpired(File dir, String fileName) {
        // Age-only rule: true once the file is older than DEFAULT_CACHE_INTERVAL_MS, whatever its
        // name.
        return ServerClock.getInstance().currentTimeMillis() -
                new File(dir, fileName).lastModified() > DEFAULT_CACHE_INTERVAL_MS;
    }

    private static boolean isFileExpired(File dir, String fileName) {
        return ServerClock.getInstance().currentTimeMillis() -
                new File(dir, fileName).lastModified() > DEFAULT_CACHE_INTERVAL_MS;
    }

    private static boolean isTempCacheExpired(File dir, String fileName) {
        // Same age test as isCacheExpired; clearAllCaches uses it on the temp directory while
        // getCacheSignature counts with isCacheExpired, so both cover the same files.
        return ServerClock.getInstance().currentTimeMillis() -
                new File(dir, fileName).lastModified() > DEFAULT_CACHE_INTERVAL_MS;
    }

    /**
     * 获取系统分配的文件缓存目录
     */
    private static File ensureCacheDir(Context context, String subDir) {
        // Tries the external cache first, then the internal cache, then a fixed path built from
        // the package name.
        File appCacheDir = FileUtils.getExternalCacheDir(context);
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Logger.d("Can't define system cache directory! '" + cacheDirPath + "%s" +
                    "' will be used.");
            appCacheDir = new File(cacheDirPath);
        }
        if (!TextUtils.isEmpty(subDir)) {
            appCacheDir = new File(appCacheDir.getPath() + File.separator + subDir);
        }
        // The directory is returned even if mkdirs fails; the failure is only logged.
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            Logger.d("Unable to create external cache directory");
        }
        return appCacheDir;
    }

    /**
     * 获取系统分配的文件目录
     */
    private static File ensureFilesDir(Context context, String subDir) {
        // Same fallback order as ensureCacheDir, but for the files directory; an empty subDir
        // returns the base directory itself.
        File appFilesDir = FileUtils.getExternalFilesDir(context);
        if (appFilesDir == null) {
            appFilesDir = context.getFilesDir();
        }
        if (appFilesDir == null) {
            String filesDirPath = "/data/data/" + context.getPackageName() + "/files/";
            Logger.d("Can't define system files directory! '" + filesDirPath + "%s" +
                    "' will be used.");
            appFilesDir = new File(filesDirPath);
        }
        if (!TextUtils.isEmpty(subDir)) {
            appFilesDir = new File(appFilesDir, subDir);
        }
        if (!appFilesDir.exists() && !appFilesDir.mkdirs()) {
            Logger.d("Unable to create external cache directory");
        }
        return appFilesDir;
    }

    /**
     * 相册目录下的图片文件路径
     */
    @NonNull
    public static String getImageCachePath(String imgUrl) {
        String fileName = buildImageFileName(imgUrl);
        String filePath = new File(getImageDir(), fileName).getAbsolutePath();
        return filePath;
    }

    /**
     * Finds the media store's image folder by inserting an empty image row and reading its DATA
     * path. It returns that folder with "adore/" appended and a trailing slash. Example: a DATA
     * value of "/x/Pictures/a.jpg" gives "/x/Pictures/adore/". If no usable path is found, it
     * returns getStorageRoot, which has no trailing slash.
     */
    public static String getImageDir() {
        String dir = "";
        Cursor cursor = null;
        Uri uri = null;
        try {
            String id = "";
            if (TextUtils.isEmpty(id)) {
                // 插入一条空图片记录, 从其路径得到媒体库的图片目录, 用完即删除
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                ContentResolver contentResolver = App.appContext.getContentResolver();
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String dataPath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        if (!TextUtils.isEmpty(dataPath)) {
                            String folderName = dataPath.substring(0, dataPath.lastIndexOf("/") + 1);
                            // The prefix is kept only if it is an absolute folder ending in a
                            // slash; otherwise dir stays empty and the storage root is used.
                            if (folderName.startsWith("/") && folderName.endsWith("/")) {
                                dir = folderName + "adore/";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (uri != null) {
                try {
                    // The placeholder row is removed in finally, so it is not left in the media
                    // store even when the lookup throws.
                    App.appContext.getContentResolver().delete(uri, "", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(dir)) {
            File f = new File(dir);
            if (!f.exists()) {
                f.mkdirs();
            }
            return f.getAbsolutePath() + "/";
        } else {
            return getStorageRoot();

        }
    }

    @NonNull
    private static String buildImageFileName(String imgUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(imgUrl);
        // Example: a URL ending in "b.png" gives ".png"; a URL with no recognizable extension
        // gives ".jpg".
        String tmpExt = TextUtils.isEmpty(extension) ? ".jpg" : ("." + extension);
        String prefix = "adore";
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
        return prefix + "_" + date + tmpExt;
    }

    /**
     * <b>说明：</b> 删除所有缓存路径下的缓存文件<br>
     *
     * @param context Context
     * @return true：删除缓存成功<br>
     * false：删除缓存失败
     */
    @WorkerThread
    public static boolean clearAllCaches(Context context) {
        ImageEngine.with(context).getConfiguration().getDiskCache().clear();
        CmcDisk.getInstance().clear();
        // Each of the three deletions is stored in its own variable before they are combined, so
        // all three always run even if an earlier one fails.
        boolean d = deleteRecursive(getFilesCacheDir(context), (dir, filename) ->
                isStaleCache(dir, filename));
        boolean d1 = deleteRecursive(getTempDir(context), (dir, filename) ->
                isTempCacheExpired(dir, filename));
        boolean d2 = deleteRecursive(ensureFilesDir(context, "adore"), null);
        // The result reflects only the three directory deletions; the image engine and CmcDisk
        // clears above do not affect it.
        return d && d1 && d2;
    }
}
