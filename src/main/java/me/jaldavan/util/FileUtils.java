/*
 * Groups file helpers for an Android app. They find the external cache and files directories, turn
 * URIs into local paths, read asset text, unpack zip archives and copy streams. Most copying ends
 * in copyStreamLogged or writeStreamToFile, and both close the streams they are given, so callers
 * hand over ownership. saveFileToCache and commitCacheFile write into the image engine's disk
 * cache while holding a per-URL edit lock, committing only after a complete copy and aborting
 * otherwise. resolveUriPath and ensureCacheFile put copied or moved content into the app's files
 * cache directory as .cache files.
 */
package me.jaldavan.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.allaren.image.ImageEngine;
import com.allaren.image.cache.disk.DiskCache;
import com.allaren.image.cache.disk.DiskCacheEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.helper.ErrorLogger;

public class FileUtils {

    /**
     * Prefers the platform external cache dir when DensityUtils.hasExternalStorage() allows it, else builds
     * <external storage>/Android/data/<package>/cache by hand. Returns null if neither exists or
     * can be created.
     */
    public static File getExternalCacheDir(Context context) {
        File cacheDir = null;
        if (DensityUtils.hasExternalStorage()) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            try {
                cacheDir = new File(new File(new File(Environment.getExternalStorageDirectory(),
                        "Android"),
                        "data"),
                        context.getPackageName());
                cacheDir = new File(cacheDir, "cache");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A directory that exists, or that mkdirs manages to create, is returned. Otherwise the
        // caller gets null and must handle having no cache directory.
        if (cacheDir == null || !cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.d("Unable to create external cache directory");
            return null;
        }
        return cacheDir;
    }

    public static File toFile(String path) {
        if (path == null) {
            return null;
        }
        return new java.io.File(path);
    }

    public static String getPathFromUri(Activity context, Uri uri) {
        String path = null;

        if (uri != null) {
            path = Uri.decode(uri.toString());
            if (path.toLowerCase().startsWith("content:")) {
                // 转换 uri
                path = resolveUriPath(context, uri);
            } else if (path.toLowerCase().startsWith("file://")) {
                // Selected file/folder path without "file://"
                if (path.length() > 7) {
                    path = path.substring(7, path.length());
                }
            }
        }


        return path;
    }


    /**
     * 从asset中读取每行文本
     */
    public static List<String> readLines(final Context c, final String filePath) {
        List<String> lines = new ArrayList<String>();
        // An empty path gives an empty list, but a read failure gives null, so callers must handle
        // both.
        if (TextUtils.isEmpty(filePath)) {
            return lines;
        }
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = c.getResources().getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String ln;
            while ((ln = reader.readLine()) != null) {
                lines.add(ln);
            }
            return lines;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
            closeQuietly(reader);
        }
    }

    /**
     * 存入cache
     */
    @WorkerThread
    public static void saveFileToCache(Context c, String url, File srcFile, boolean deleteFileAfterLoad) {
        final DiskCache cache = ImageEngine.with(c)
                .getConfiguration()
                .getDiskCache();

        // Returns early when the URL is already cached or the source is missing or zero bytes. The
        // existence check runs before the lock is taken.
        if (cache.exist(url) || isEmptyFile(srcFile)) {
            return;
        }

        // The edit lock for this URL is held around the whole edit, so two writers to the same URL
        // do not overlap. A null lock means the edit goes ahead without locking.
        ReentrantLock key = cache.getEditLock(url);
        if (key != null) {
            key.lock();
        }

        DiskCache.Editor editor = cache.edit(url);
        try {
            if (editor != null) {
                try {
                    // copyStreamLogged closes both streams. The source is deleted only after
                    // commit, so a failed copy leaves it in place and the partial entry is
                    // aborted.
                    if (copyStreamLogged(new FileInputStream(srcFile), editor.getOutputStream())) {
                        editor.commit();
                        if (deleteFileAfterLoad) {
                            srcFile.delete();
                        }
                    } else {
                        editor.abort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    editor.abort();
                }
            }
        } finally {
            if (key != null) {
                key.unlock();
            }
        }
    }

    @WorkerThread
    public static void commitCacheFile(Context c, String url, String cacheKey, boolean deleteCache) {
        final DiskCache cache = ImageEngine.with(c)
                .getConfiguration()
                .getDiskCache();

        // Copies an existing cache entry stored under cacheKey to a new entry under url. When
        // deleteCache is set, the old entry is removed only after the new one commits.
        DiskCacheEntry cacheResult = cache.get(cacheKey);
        if (cacheResult == null) {
            return;
        }

        ReentrantLock key = cache.getEditLock(url);
        if (key != null) {
            key.lock();
        }

        DiskCache.Editor editor = cache.edit(url);
        try {
            if (editor != null) {
                try {
                    if (copyStreamLogged(cacheResult.getInputStream(), editor.getOutputStream())) {
                        editor.commit();
                        if (deleteCache) {
                            cacheResult.delete();
                        }
                    } else {
                        editor.abort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    editor.abort();
                }
            }
        } finally {
            if (key != null) {
                key.unlock();
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmptyFile(final File file) {
        return file == null || !file.exists() || !file.isFile() || file.length() <= 0L;
    }

    public static void unzip(String filePath, String destinationFolder, boolean upZip) throws IOException {
        if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(destinationFolder)) {
            // Both paths are required. An empty one throws NullPointerException rather than
            // IOException.
            throw new NullPointerException();
        }

        final File file = new File(filePath);
        // When upZip is set, files go into a subfolder named after the archive without its last
        // extension. Example: "/sdcard/a.zip" unpacked to "/out" lands in "/out/a". A name like
        // ".zip", whose only dot is at index 0, keeps its full name.
        if (upZip) {
            String folderName = file.getName();
            if (!TextUtils.isEmpty(folderName) && folderName.lastIndexOf(".") > 0) {
                folderName = folderName.substring(0, folderName.lastIndexOf("."));
            }
            destinationFolder = destinationFolder + File.separator + folderName;
        }
        final File folder = new File(destinationFolder);
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }
        final String folderPath = folder.getCanonicalPath();
        // A trailing separator is added so the prefix test below matches whole directory names.
        // Without it, "/out/a2" would pass as inside "/out/a".
        final String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;

        int BUFFER = 100;
        BufferedOutputStream dest = null;
        ZipFile zipFile = new ZipFile(file);
        ZipInputStream zin = null;
        InputStream in = null;
        try {
            zin = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry;
            // Entries are listed through the ZipInputStream, but each entry's bytes are read from
            // the separate ZipFile. So both objects stay open until the finally block.
            while ((entry = zin.getNextEntry()) != null) {
                File temFile = new File(destinationFolder + File.separator + entry.getName());
                final String temPath = temFile.getCanonicalPath();
                // An entry whose canonical path resolves outside the destination, such as one
                // named "../x", stops the whole unpack with an IOException. Files already written
                // stay on disk.
                if (!temPath.startsWith(folderPrefix) && !temPath.equals(folderPath)) {
                    closeQuietly(zin);
                    throw new IOException("Zip entry is outside of the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    temFile.mkdirs();
                    continue;
                }
                if (!temFile.getParentFile().exists()) {
                    temFile.getParentFile().mkdirs();
                }
                if (!temFile.exists()) {
                    temFile.createNewFile();
                }

                in = new BufferedInputStream(zipFile.getInputStream(entry));

                int count;
                byte data[] = new byte[BUFFER];
                dest = new BufferedOutputStream(new FileOutputStream(temFile));
                while ((count = in.read(data)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();

                // Streams are closed after each entry so a long archive does not hold many open
                // files. The finally block closes them again, which closeQuietly tolerates.
                closeQuietly(in);
                closeQuietly(dest);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(dest);
            closeQuietly(zin);
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @WorkerThread
    public static boolean renameFile(File srcFile, File targetFile) {
        // Fails without trying when the source is missing or empty, or there is no target.
        // Otherwise the result of File.renameTo is returned as is.
        if (isEmptyFile(srcFile) || targetFile == null) {
            return false;
        }
        return srcFile.renameTo(targetFile);
    }

    /**
     * 复制文件
     */
    @WorkerThread
    public static boolean copyStreamLogged(InputStream in, OutputStream out) {
        // Returns false for a null stream. In every other case both streams are closed on exit,
        // even after an error, so callers must not use them again.
        if (in == null || out == null) {
            return false;
        }

        long t = System.currentTimeMillis();
        try {
            IOException error;
            try {
                // A 1 MiB buffer is allocated on each call. The elapsed copy time is logged only
                // on success, and failures go to ErrorLogger.
                byte[] bytes = new byte[1 << 20];
                int len;
                while ((len = in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }
                out.flush();
                Logger.info("IOUtils:" + "%s", "copyFile time =" + (System.currentTimeMillis() - t));
                return true;
            } catch (FileNotFoundException e) {
                error = e;
                e.printStackTrace();
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            ErrorLogger.reportException(error);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    @WorkerThread
    public static boolean writeStreamToFile(InputStream srcStream, File targatFile) {
        FileOutputStream output = null;
        try {

            output = new FileOutputStream(targatFile);

            int len;
            byte data[] = new byte[1 << 20];
            // A read or write error returns false after logging. Both streams are closed on every
            // path.
            while ((len = srcStream.read(data)) != -1) {
                output.write(data, 0, len);
            }
            output.flush();
            return true;
        } catch (IOException e1) {
            Logger.error(e1, "IOUtils:" + "%s", "");
            e1.printStackTrace();
        } finally {
            closeQuietly(srcStream);
            closeQuietly(output);
        }
        return false;
    }

    /**
     * 复制文件
     */
    @WorkerThread
    public static boolean copyStreamBuffered(InputStream srcStream, OutputStream targatStream) {
        final int BUFFER = 8192;
        BufferedOutputStream output = null;
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(srcStream, BUFFER);
            output = new BufferedOutputStream(targatStream, BUFFER);

            int len;
            // Copies one byte per call. The 8 KB BufferedInputStream and BufferedOutputStream
            // around the caller's streams keep this from hitting the underlying streams on every
            // byte.
            while ((len = input.read()) != -1) {
                output.write(len);
            }
            output.flush();
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
        return false;
    }

    public static File getExternalFilesDir(Context context) {
        File cacheDir = null;
        if (DensityUtils.hasExternalStorage()) {
            cacheDir = context.getExternalFilesDir(null);
        }
        // Mirrors getExternalCacheDir but targets the files directory: the platform path first,
        // then <external storage>/Android/data/<package>/files. Returns null if neither can be
        // made.
        if (cacheDir == null) {
            try {
                cacheDir = new File(new File(new File(Environment.getExternalStorageDirectory(),
                        "Android"),
                        "data"),
                        context.getPackageName());
                cacheDir = new File(cacheDir, "files");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cacheDir == null || !cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.d("Unable to create external files directory");
            return null;
        }
        return cacheDir;
    }

    @Nullable
    @WorkerThread
    public static File ensureCacheFile(File cacheFile) {
        // A path already ending in ".cache" is returned without checking that the file exists or
        // has content.
        if (cacheFile != null && cacheFile.getAbsolutePath().endsWith(".cache")) {
            return cacheFile;
        }

        if (isEmptyFile(cacheFile)) {
            return null;
        }

        // The target name is the current time in milliseconds plus ".cache". The file is moved,
        // not copied, so on success the original path no longer exists, and a failed rename
        // returns null.
        File dstFile = new File(CacheUtil.getFilesCacheDir(App.appContext).getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".cache");
        if (renameFile(cacheFile, dstFile)) {
            return dstFile;
        }
        return null;
    }

    /**
     * Reads the _data column first. Only when it is empty or missing are the URI's bytes copied
     * to a UUID-named .cache file, whose path is returned. Any failure, including a null or empty
     * cursor, yields null.
     */
    public static String resolveUriPath(Activity context, Uri uri) {
        String path = null;
        try {
            final ContentResolver cr = context.getContentResolver();

            final String[] proj = {"_data"};
            final Cursor cursor = context.managedQuery(uri, proj, null, null, null);
            // A null cursor makes this line throw, and the catch below turns that into a null
            // result.
            int column_index = cursor.getColumnIndex("_data");
            cursor.moveToFirst();
            if (column_index >= 0) {
                path = cursor.getString(column_index);
            }
            if (StringUtils.isEmpty(path)) {
                // 无路径时把内容拷贝到缓存文件
                InputStream in = cr.openInputStream(uri);
                // A random UUID name keeps repeated calls from overwriting earlier copies. The
                // copy closes the input stream itself.
                final File cacheFile = new File(CacheUtil.getFilesCacheDir(context) + File.separator + UUID.randomUUID() + ".cache");
                boolean copied = writeStreamToFile(in, cacheFile);

                if (copied && cacheFile.exists()) {
                    path = cacheFile.getAbsolutePath();
                }
            }

            return path;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @WorkerThread
    public static boolean copyFile(File curFile, File targetFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(curFile);
            // If the target cannot be opened, only the input stream needs closing here. Once both
            // are open, copyStreamLogged owns and closes them.
            OutputStream out = new FileOutputStream(targetFile);
            return copyStreamLogged(in, out);
        } catch (FileNotFoundException e) {
            closeQuietly(in);
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isEmptyPath(String path) {
        // Counts a null path, a missing file, a directory and a zero-length file all as empty.
        return path == null || isEmptyFile(new File(path));
    }

}
