/*
 * Keeps one disk LRU cache for the whole process, stored in an "object" directory under the app's
 * files cache, capped at 50 MB and keyed by the MD5 of each caller key. Values are written as JSON
 * text into each entry's single slot through openEditor and putString, and read back through
 * getStream and getString. getObject and getList then parse that text with fastjson. The async
 * variants queue work on ThreadUtils, and list results are handed to the callback on the main
 * thread. Expiry checks compare the entry file's modification time with ServerClock.
 */
package me.jaldavan.data.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.ServerClock;
import me.jaldavan.util.Logger;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.helper.Md5Utils;
import me.jaldavan.util.helper.ThreadUtils;

/**
 * 缓存管理
 */
public final class CacheManager {

    /**
     * Read once when the class is initialised and passed as the cache version, so App.appContext
     * must already be set before this class is first touched.
     */
    private static final int appVersion = DensityUtils.getVersionCode(App.appContext);
    private static volatile CacheManager instance;
    /**
     * Volatile so that the unlocked null or closed check in getInstance sees a cache reopened by
     * another thread.
     */
    private volatile DiskLruCache diskCache;

    private CacheManager() {
        initCache();
    }

    private File cacheFile(Context context, String name) {
        return new File(CacheUtil.getFilesCacheDir(context).getAbsolutePath() + File.separator + name);
    }

    /**
     * Uses double-checked locking for the instance. A second locked check reopens the cache, so
     * callers always get a manager whose cache was at least retried.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        // For example, after flush() closes the cache, the next getInstance call sees isClosed()
        // and reopens it. If opening keeps failing, every call enters this lock and retries.
        if (instance.diskCache == null || instance.diskCache.isClosed()) {
            synchronized (CacheManager.class) {
                if (instance.diskCache == null || instance.diskCache.isClosed()) {
                    instance.initCache();
                }
            }
        }
        return instance;
    }

    private DiskLruCache openCache(Context context, String name, int maxSize) throws IOException {
        // The value count is 1, so each entry holds exactly one value, which is why every read and
        // write uses index 0.
        return DiskLruCache.open(cacheFile(context, name), appVersion, 1, maxSize);
    }

    private static void notifyResult(ResultCallback callback, List result) {
        callback.onDataResult(result);
    }

    /**
     * Runs on the ThreadUtils worker, so reading and parsing happen off the main thread; only the
     * possibly null result is posted back.
     */
    private void loadListAsync(String key, Class list_item_clazz, ResultCallback callback) {
        final List result = getList(key, list_item_clazz);
        ThreadUtils.runOnMainThread(() -> notifyResult(callback, result));
    }

    /**
     * Does nothing while App.appContext is null. On an IOException the field keeps its previous
     * value, which can be null or an already-closed cache.
     */
    private void initCache() {
        Context context = App.appContext;
        if (context == null) {
            return;
        }
        try {
            diskCache = openCache(context, "object", 50 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveObjectSync(String key, Object value) {
        putObject(key, value);
    }

    private void saveStringSync(String key, String value) {
        putString(key, value);
    }

    /**
     * Every public method hashes the caller key here, so raw keys never become file names and
     * equal strings always reach the same entry.
     */
    private String toKey(@NonNull String key) {
        return Md5Utils.md5(key);
    }

    /**
     * Returns the backing file of slot 0, or null when there is no cache, no readable entry, or a
     * cache error.
     */
    public File getFile(@NonNull String objectKey) {
        try {
            if (diskCache == null) {
                return null;
            }
            DiskLruCache.Snapshot snapshot = diskCache.get(toKey(objectKey));
            if (snapshot == null) {
                Logger.e("not find entry , or entry.readable = false");
                return null;
            }
            return snapshot.getFile(0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null both when the entry is missing and when its JSON does not parse into clazz;
     * parse errors are only printed.
     */
    @Nullable
    public <T> T getObject(@NonNull String key, @NonNull Class<T> clazz) {
        final String json = getString(key);
        if (json != null) {
            try {
                return JSON.parseObject(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The callback receives null when the list is missing or cannot be parsed.
     */
    public <T> void getListAsync(@NonNull String key, @NonNull Class<T> clazz, @NonNull ResultCallback<List<T>> callback) {
        ThreadUtils.enqueueTask(() -> loadListAsync(key, clazz, callback));
    }

    public void putObject(@NonNull String key, @NonNull Object value) {
        putString(key, JSON.toJSONString(value));
    }

    // TODO 还需要优化的地方 String object 都没有给出异常提示，且getString 的时候无法给出是否写入成功

    public void putString(@NonNull String key, @NonNull String value) {

        // If openEditor returns null (no cache, or the entry is already being edited), the write
        // is dropped without notice. The writer is flushed before commit so that all buffered text
        // reaches the entry.
        DiskLruCache.Editor editor = null;
        BufferedWriter writer = null;
        try {
            editor = openEditor(key);
            if (editor == null)
                return;
            OutputStream out = editor.newOutputStream(0);// 需要先于commit 执行
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(value);
            writer.flush();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            // Aborts the edit after a failed write so that the entry's lock on this key is
            // released.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (DiskLruCache.ClosedException e2) {
                e2.printStackTrace();
            } catch (DiskLruCache.FullException e2) {
                e2.printStackTrace();
            }
        } catch (DiskLruCache.ClosedException e) {
            e.printStackTrace();
        } catch (DiskLruCache.FullException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        } finally {
            // Closes the writer on every path, including the early return, where it is still null.
            FileUtils.closeQuietly(writer);
        }
    }

    /**
     * A missing entry has lastModified 0, so it counts as expired. For example, an entry written
     * 15000 ms ago with millis 10000 gives 15000 > 10000, so it is expired.
     */
    public boolean isExpired(@NonNull String objectId, long millis) {
        final long lastModified = getLastModified(objectId);
        final long nowTime = ServerClock.getInstance().now();
        return nowTime - lastModified > millis;
    }

    public long getLastModified(@NonNull String key) {
        File file = getFile(key);
        if (file != null) {
            try {
                return file.lastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Nullable
    public <T> List<T> getList(@NonNull String key, @NonNull Class<T> clazz) {
        final String json = getString(key);
        if (json != null) {
            try {
                return JSON.parseArray(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Closes the cache rather than only flushing it; getInstance reopens it on the next call.
     */
    public void flush() {
        if (diskCache == null) {
            return;
        }
        try {
            diskCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        }
    }

    public void putObjectAsync(@NonNull String key, @NonNull Object value) {
        ThreadUtils.enqueueTask(() -> saveObjectSync(key, value));
    }

    public void putStringAsync(@NonNull String key, @NonNull String value) {
        ThreadUtils.enqueueTask(() -> saveStringSync(key, value));
    }

    public boolean isStale(@NonNull String key) {
        // Treats anything older than 10 seconds (10 * 1000 ms) as stale.
        return isExpired(key, 1000 * 10);
    }

    /**
     * Returns the cache's delete result, or false when there is no cache or an error occurs.
     */
    public boolean remove(@NonNull String objectKey) {
        if (diskCache == null) {
            return false;
        }
        try {
            String key = toKey(objectKey);
            return diskCache.deleteEntry(key);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the whole cache and reopens an empty one. An IOException from delete propagates and
     * skips the reopen, which getInstance then retries.
     */
    public void delete() throws IOException {
        if (diskCache == null) {
            initCache();
            return;
        }
        diskCache.delete();
        initCache();
    }

    /**
     * Reads the whole stream as UTF-8 and always closes it.
     */
    @Nullable
    public String getString(@NonNull String key) {
        InputStream inputStream = getStream(key);
        if (inputStream == null) {
            return null;
        } else {
            try {
                return DiskLruCache.IoUtil.readFully(new InputStreamReader(inputStream, DiskLruCache.IoUtil.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
            return null;
        }
    }

    /**
     * The caller must commit or abort the returned editor; otherwise later edits of the same key
     * get null.
     */
    public DiskLruCache.Editor openEditor(@NonNull String key) {
        if (diskCache == null) {
            return null;
        }
        try {
            String cacheKey = toKey(key);
            DiskLruCache.Editor editor = diskCache.edit(cacheKey);
            if (editor == null) {
                Logger.d("the entry spcified key:" + cacheKey + " is editing by other . ");
            }
            return editor;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    @Nullable
    public InputStream getStream(@NonNull String objectKey) {
        try {
            if (diskCache == null) {
                return null;
            }
            DiskLruCache.Snapshot snapshot = diskCache.get(toKey(objectKey));
            if (snapshot == null) {
                Logger.e("not find entry , or entry.readable = false");
                return null;
            }
            return snapshot.getInputStream(0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DiskLruCache.CacheException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delivers an async result, which is null when nothing could be read.
     */
    public interface ResultCallback<T> {
        void onDataResult(@Nullable T result);
    }


}
