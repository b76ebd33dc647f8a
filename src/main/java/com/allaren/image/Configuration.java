/*
 * Gathers the collaborators and retry settings of one ImageEngine, which builds it with the
 * engine's context and hands it out through getConfiguration. Most parts exist from construction.
 * The disk cache and the download executor are built only on first request, under the object's
 * lock, so a replacement set before that means the default is never created. The memory cache and
 * the bitmap pool have no setters and last as long as the object.
 */
package com.allaren.image;

import android.content.Context;

import com.allaren.image.cache.disk.DiskCache;
import com.allaren.image.cache.memory.MemoryCache;
import com.allaren.image.decode.SizeFilter;
import com.allaren.image.download.BridgeHandler;
import com.allaren.image.download.DownloadExecutor;
import com.allaren.image.download.Downloader;
import com.allaren.image.download.ErrorTracker;
import com.allaren.image.pool.BitmapPool;
import com.allaren.image.request.RequestInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parts an ImageEngine works with; each has a default and may be replaced at start-up.
 */
public class Configuration {

    /**
     * Gives the url of a retry; retryCount starts at 1.
     */
    public interface RetryUrlRewriter {
        String rewrite(String url, int retryCount);
    }

    private final Context context;
    private DiskCache diskCache;
    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * The pool gets one sixteenth of Runtime.maxMemory(), the heap limit in bytes; a 256 MiB limit
     * gives 16777216.
     */
    private final BitmapPool bitmapPool = new BitmapPool(Runtime.getRuntime().maxMemory() / 16);
    private SizeFilter sizeFilter = new SizeFilter();
    private ErrorTracker errorTracker = new ErrorTracker();
    private BridgeHandler bridgeHandler = new BridgeHandler();
    private DownloadExecutor executor;
    private Downloader downloader = new Downloader();
    private int maxRetries;
    private RetryUrlRewriter retryUrlRewriter;
    /**
     * A CopyOnWriteArrayList lets interceptors be added while another thread iterates; each
     * iteration walks the snapshot taken when it began.
     */
    private final List<RequestInterceptor> interceptors = new CopyOnWriteArrayList<>();

    Configuration(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public synchronized DiskCache getDiskCache() {
        // Building DiskCache here, not in a field initializer, defers its directory creation and
        // version check, which may empty the cache, to the first caller. The lock makes concurrent
        // first callers share one instance. The default limit is 100 * 1024 * 1024 = 104857600
        // bytes.
        if (diskCache == null) {
            diskCache = new DiskCache(context, 1, 100 * 1024 * 1024);
        }
        return diskCache;
    }

    public synchronized void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    public SizeFilter getSizeFilter() {
        return sizeFilter;
    }

    public void setSizeFilter(SizeFilter sizeFilter) {
        this.sizeFilter = sizeFilter;
    }

    public ErrorTracker getErrorTracker() {
        return errorTracker;
    }

    public void setErrorTracker(ErrorTracker errorTracker) {
        this.errorTracker = errorTracker;
    }

    public BridgeHandler getBridgeHandler() {
        return bridgeHandler;
    }

    public void setBridgeHandler(BridgeHandler bridgeHandler) {
        this.bridgeHandler = bridgeHandler;
    }

    public synchronized DownloadExecutor getExecutor() {
        if (executor == null) {
            executor = new DownloadExecutor(3, 3);
        }
        return executor;
    }

    public synchronized void setExecutor(DownloadExecutor executor) {
        this.executor = executor;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public RetryUrlRewriter getRetryUrlRewriter() {
        return retryUrlRewriter;
    }

    public void setRetryUrlRewriter(RetryUrlRewriter retryUrlRewriter) {
        this.retryUrlRewriter = retryUrlRewriter;
    }

    public void addInterceptor(RequestInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * Returns the live list, not a copy, so interceptors added later through addInterceptor appear
     * in later iterations of it.
     */
    public List<RequestInterceptor> getInterceptors() {
        return interceptors;
    }
}
