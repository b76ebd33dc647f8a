/*
 * Runs once, on the configured executor or inline when sync, and first finds the image bytes.
 * Interceptors are tried first, then the disk cache or a download for http(s), then readers for
 * asset, drawable and content uris, and finally a plain file. Unless downloadOnly, those bytes are
 * decoded with the request's own copy of DisplayOptions, a processed copy may be read from or
 * written to the disk cache, and the bitmap is wrapped in a drawable. Every result passes through
 * finish(), so only the first of completion, failure or cancel reaches the listener.
 */
package com.allaren.image.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.allaren.image.Configuration;
import com.allaren.image.ImageEngine;
import com.allaren.image.LogType;
import com.allaren.image.cache.disk.DiskCache;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.decode.ImageDecoder;
import com.allaren.image.download.Downloader;
import com.allaren.image.drawable.ImageBitmapDrawable;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.process.ImageProcessor;
import com.allaren.image.util.DecodeException;
import com.allaren.image.util.ImageType;
import com.allaren.image.util.ImageTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One load (decode to a drawable) or download (into the disk cache only): set it up, commit()
 * it, then change its priority or cancel it while it runs. Uris: http(s), file paths and file://,
 * asset://, drawable://&lt;id&gt; and content://. Callbacks arrive on the main thread, or on the
 * calling thread of a sync() request.
 */
public class LoadRequest implements Runnable, Comparable<LoadRequest> {

    public static final String SCHEME_ASSET = "asset://";
    public static final String SCHEME_DRAWABLE = "drawable://";

    /**
     * Download progress, on the main thread; total is -1 when unknown.
     */
    public interface ProgressListener {
        void onProgress(long done, long total);
    }

    /**
     * Each request gets a unique, increasing order at construction, which compareTo uses to break
     * ties between equal priorities.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private final ImageEngine engine;
    private final String uri;
    private final LoadListener listener;
    private final boolean downloadOnly;
    private final DisplayOptions options = new DisplayOptions();
    private final long order = sequence.incrementAndGet();
    /**
     * Volatile, so a priority set from one thread is seen by the thread that compares queued
     * requests.
     */
    private volatile Priority priority = Priority.NORMAL;
    private ProgressListener progressListener;
    private boolean sync;
    private boolean committed;
    private boolean finished;
    /**
     * Set by cancel on the caller's thread and polled on the worker by run, load, download and
     * copy.
     */
    private volatile boolean canceled;

    public LoadRequest(ImageEngine engine, String uri, LoadListener listener, boolean downloadOnly) {
        this.engine = engine;
        this.uri = uri;
        this.listener = listener;
        this.downloadOnly = downloadOnly;
    }

    public String getUri() {
        return uri;
    }

    public LoadRequest setOptions(DisplayOptions options) {
        // Values are copied into this request's own options, so later setters here leave the
        // passed object untouched.
        this.options.copyFrom(options);
        return this;
    }

    public LoadRequest setOptionsByName(Enum<?> name) {
        return setOptions(ImageEngine.getOptions(name));
    }

    public LoadRequest setImageProcessor(ImageProcessor processor) {
        options.setImageProcessor(processor);
        return this;
    }

    public LoadRequest setMaxSize(int width, int height) {
        options.setMaxSize(width, height);
        return this;
    }

    public LoadRequest setResize(int width, int height, android.widget.ImageView.ScaleType scaleType) {
        options.setResize(new ScaleOptions(width, height, scaleType));
        return this;
    }

    public LoadRequest setDecodeGif(boolean decodeGif) {
        options.setDecodeGif(decodeGif);
        return this;
    }

    public LoadRequest setLowQuality(boolean lowQuality) {
        options.setLowQuality(lowQuality);
        return this;
    }

    public LoadRequest setCacheProcessedImageInDisk(boolean cacheProcessedImageInDisk) {
        options.setCacheProcessedImageInDisk(cacheProcessedImageInDisk);
        return this;
    }

    public LoadRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Runs the request on the thread that commits it; not for the main thread.
     */
    public LoadRequest sync() {
        this.sync = true;
        return this;
    }

    /**
     * A queued request is moved to its new place in the queue.
     */
    public LoadRequest setPriority(Priority priority) {
        this.priority = priority;
        // remove succeeds only while the request is still queued; re-executing it lets the queue
        // place it by the new priority. A running or finished request is left alone.
        if (committed && !sync && engine.getConfiguration().getExecutor().remove(this)) {
            engine.getConfiguration().getExecutor().execute(this);
        }
        return this;
    }

    public Priority getPriority() {
        return priority;
    }

    public LoadRequest commit() {
        // A second commit is ignored, so commit starts the work at most once.
        if (committed) {
            return this;
        }
        committed = true;
        if (listener != null) {
            listener.onStarted();
        }
        // A null or empty uri fails at once without reaching the executor.
        if (TextUtils.isEmpty(uri)) {
            deliverFailed(ImageLoadFailure.URI_INVALID);
        } else if (sync) {
            run();
        } else {
            engine.getConfiguration().getExecutor().execute(this);
        }
        return this;
    }

    /**
     * Stops the request, if it has not finished, and reports the cause through onError.
     */
    public void cancel(ImageError cause) {
        // finish() is the single gate shared with the delivery methods. If a result was already
        // delivered, cancel does nothing, and once cancel wins, later result callbacks are
        // dropped.
        if (!finish()) {
            return;
        }
        // Set after winning finish(), so the worker stops at its next check.
        canceled = true;
        engine.getConfiguration().getExecutor().remove(this);
        LogType.REQUEST.log("cancel " + cause + " " + uri);
        if (listener != null) {
            deliver(() -> listener.onError(cause));
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Synchronized, so exactly one caller sees finished change from false to true when a cancel
     * and a delivery race.
     */
    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    @Override
    public int compareTo(LoadRequest other) {
        if (priority != other.priority) {
            // The larger ordinal sorts first; with ordinals 2 for this and 1 for other, the result
            // is -1 and this comes first.
            return other.priority.ordinal() - priority.ordinal();
        }
        return Long.compare(order, other.order);
    }

    private void deliver(Runnable callback) {
        // Runs inline for sync requests and on the main thread; otherwise engine.post hands it
        // over.
        if (sync || Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            engine.post(callback);
        }
    }

    private void deliverFailed(final ImageLoadFailure failure) {
        LogType.REQUEST.log("failed " + failure + " " + uri);
        deliver(() -> {
            // finish() runs inside the delivered callback, so a cancel made before the posted
            // callback runs suppresses the failure.
            if (finish() && listener != null) {
                listener.onFailed(failure);
            }
        });
    }

    private void deliverCompleted(final LoadResult result) {
        deliver(() -> {
            if (finish() && listener != null) {
                listener.onCompleted(result);
            }
        });
    }

    @Override
    public void run() {
        // A request cancelled while queued may still be handed to run, and this check skips it.
        if (canceled) {
            return;
        }
        long start = SystemClock.uptimeMillis();
        try {
            load();
        } catch (Throwable e) {
            e.printStackTrace();
            deliverFailed(ImageLoadFailure.DECODE_FAIL);
        }
        LogType.TIME.log((SystemClock.uptimeMillis() - start) + "ms " + uri);
    }

    private void load() throws IOException {
        Configuration config = engine.getConfiguration();
        Context context = config.getContext();
        // The first interceptor that returns a bitmap wins; the bitmap is delivered as LOCAL with
        // type "image/png" and no disk entry.
        for (RequestInterceptor interceptor : config.getInterceptors()) {
            Bitmap bitmap = interceptor.intercept(context, uri);
            if (bitmap != null) {
                ImageSourceInfo info = new ImageSourceInfo(uri, "image/png", bitmap.getWidth(), bitmap.getHeight());
                deliverCompleted(new LoadResult(new ImageBitmapDrawable(context.getResources(), bitmap, info),
                        null, info, ImageOrigin.LOCAL));
                return;
            }
        }

        File file = null;
        byte[] data = null;
        DiskCacheEntry entry = null;
        ImageOrigin origin = ImageOrigin.LOCAL;
        boolean http = uri.startsWith("http://") || uri.startsWith("https://");
        // A cache hit reports DISK_CACHE and only a fresh download reports NETWORK. When download
        // returns null it has already reported the failure or seen a cancel, so nothing more is
        // delivered.
        if (http) {
            entry = config.getDiskCache().get(uri);
            origin = ImageOrigin.DISK_CACHE;
            if (entry == null) {
                entry = download();
                origin = ImageOrigin.NETWORK;
                if (entry == null) {
                    return;
                }
            }
            file = entry.getFile();
        } else if (uri.startsWith(SCHEME_ASSET)) {
            data = read(context.getAssets().open(uri.substring(SCHEME_ASSET.length())));
        } else if (uri.startsWith(SCHEME_DRAWABLE)) {
            // The text after the scheme must parse as an integer id, or parseInt throws into run's
            // catch.
            int resId = Integer.parseInt(uri.substring(SCHEME_DRAWABLE.length()));
            // A resource that cannot be opened raw is not treated as an error; it falls through to
            // be inflated as a Drawable.
            try {
                data = read(context.getResources().openRawResource(resId));
            } catch (Exception e) {
                data = null;
            }
            // Fewer than 4 bytes or an unrecognised type means the bytes are not an image file, so
            // the resource is delivered as a Drawable without decoding or source info.
            if (data == null || data.length < 4 || ImageTypeUtils.getImageType(data) == ImageType.UNKNOWN) {
                // a drawable defined in XML (or anything else not an image file) is inflated
                Drawable drawable = ContextCompat.getDrawable(context, resId);
                deliverCompleted(new LoadResult(drawable, null, null, ImageOrigin.LOCAL));
                return;
            }
        } else if (uri.startsWith("content://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
            // A null stream from the resolver is reported as a missing source.
            if (in == null) {
                deliverFailed(ImageLoadFailure.SOURCE_NOT_FOUND);
                return;
            }
            data = read(in);
        } else {
            file = new File(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            if (!file.isFile()) {
                deliverFailed(ImageLoadFailure.SOURCE_NOT_FOUND);
                return;
            }
        }

        if (downloadOnly) {
            // For non-http uris entry is null, so a download-only request then reports only the
            // origin.
            deliverCompleted(new LoadResult(null, entry, null, origin));
            return;
        }
        // Checked again because reading or downloading may have taken a long time.
        if (canceled) {
            return;
        }
        decodeAndDeliver(config, file, data, entry, origin);
    }

    private void decodeAndDeliver(Configuration config, File file, byte[] data, DiskCacheEntry entry, ImageOrigin origin)
            throws IOException {
        DiskCache diskCache = config.getDiskCache();
        ImageDecoder decoder = new ImageDecoder(config.getSizeFilter(), config.getBitmapPool(),
                config.getContext().getResources().getDisplayMetrics());
        // A processed copy is looked up only when it was asked for and resize or a processor will
        // change the image. Its key is uri plus "#" plus the decode key, so different options
        // never share an entry.
        String processedKey = options.isCacheProcessedImageInDisk() && options.hasProcessing()
                ? options.makeCacheKey(uri) : null;
        DiskCacheEntry processedEntry = processedKey != null ? diskCache.get(processedKey) : null;

        ImageDecoder.Result result;
        try {
            if (processedEntry != null) {
                // The stored processed file is decoded in place of the source.
                result = decoder.decode(uri, processedEntry.getFile(), null, options, true);
            } else {
                result = decoder.decode(uri, file, data, options, false);
            }
        } catch (DecodeException e) {
            if (processedEntry != null) {
                // A processed copy that fails to decode is deleted, so the next load rebuilds it.
                processedEntry.delete();
            }
            // A broken download is fetched once more when the tracker allows it.
            if (entry != null && config.getErrorTracker().shouldRetry(e)) {
                // entry is non-null only for http uris. It must be deleted first because
                // download() returns an existing cache entry without fetching.
                entry.delete();
                entry = download();
                if (entry == null) {
                    return;
                }
                try {
                    result = decoder.decode(uri, entry.getFile(), null, options, false);
                } catch (DecodeException again) {
                    // A second failure deletes the new file too, so a load re-downloads at most
                    // once.
                    entry.delete();
                    deliverFailed(ImageLoadFailure.DECODE_FAIL);
                    return;
                }
            } else {
                deliverFailed(ImageLoadFailure.DECODE_FAIL);
                return;
            }
        }

        if (result.gif != null) {
            // A gif result is delivered as decoded and is never stored as a processed copy.
            deliverCompleted(new LoadResult(result.gif, entry, result.info, origin));
            return;
        }
        // Saved only when a copy was wanted, none was read, and the decoder reports that it
        // processed the bitmap.
        if (processedKey != null && processedEntry == null && result.processed) {
            saveProcessed(diskCache, processedKey, result.bitmap);
        }
        ImageBitmapDrawable drawable = new ImageBitmapDrawable(config.getContext().getResources(), result.bitmap, result.info);
        deliverCompleted(new LoadResult(drawable, entry, result.info, origin));
    }

    private static void saveProcessed(DiskCache diskCache, String key, Bitmap bitmap) {
        DiskCache.Editor editor = diskCache.edit(key);
        try {
            OutputStream out = editor.getOutputStream();
            // PNG keeps transparency; opaque bitmaps are stored as JPEG at quality 90.
            bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            editor.commit();
        } catch (IOException e) {
            // A failed write leaves no entry, and the load still delivers the bitmap.
            editor.abort();
        }
    }

    /**
     * Downloads into the disk cache, with the configured retries. Null when it failed (reported)
     * or was cancelled.
     */
    private DiskCacheEntry download() {
        Configuration config = engine.getConfiguration();
        DiskCache diskCache = config.getDiskCache();
        // The per-uri lock serialises downloads of one uri. Rechecking the cache after taking it
        // lets a waiting request reuse the file the first one wrote.
        ReentrantLock lock = diskCache.getEditLock(uri);
        lock.lock();
        try {
            DiskCacheEntry existing = diskCache.get(uri);
            if (existing != null) {
                return existing;
            }
            String url = uri;
            int retry = 0;
            while (true) {
                if (canceled) {
                    return null;
                }
                try {
                    // Returns null when copy saw a cancel mid-stream.
                    return downloadOnce(config, url, retry);
                } catch (Throwable e) {
                    if (canceled) {
                        return null;
                    }
                    // Allows getMaxRetries extra attempts, only for errors the tracker accepts;
                    // with a maximum of 2 there are at most 3 attempts.
                    if (retry < config.getMaxRetries() && config.getErrorTracker().shouldRetry(e)) {
                        retry++;
                        // The rewriter may change the url for each attempt, while the cache entry
                        // stays keyed by uri.
                        url = config.getRetryUrlRewriter() != null ? config.getRetryUrlRewriter().rewrite(uri, retry) : uri;
                        LogType.REQUEST.log("retry " + retry + " " + url + ": " + e);
                        continue;
                    }
                    LogType.REQUEST.log("download failed " + url + ": " + e);
                    // The failure is reported here, so callers only need to return on null.
                    deliverFailed(ImageLoadFailure.DOWNLOAD_FAIL);
                    return null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private DiskCacheEntry downloadOnce(Configuration config, String url, int retry) throws IOException {
        DiskCache diskCache = config.getDiskCache();
        // With a bridge file, the body is written there first and copied into the entry after the
        // length check; without one it streams straight into the editor.
        File bridgeFile = config.getBridgeHandler().bridgeFileFor(url, retry);
        Downloader.Response response = config.getDownloader().open(url);
        DiskCache.Editor editor;
        try {
            editor = diskCache.edit(uri);
        } catch (Throwable e) {
            // The body is closed here because the catch below that closes it is not reached.
            closeQuietly(response.body);
            throw e;
        }
        try {
            OutputStream out = bridgeFile != null ? new FileOutputStream(bridgeFile) : editor.getOutputStream();
            long written;
            try {
                written = copy(response.body, out, response.contentLength);
            } finally {
                if (bridgeFile != null) {
                    // Only the bridge stream is closed here; the editor's stream is left to commit
                    // or abort.
                    out.close();
                }
            }
            if (written < 0) {
                // cancelled
                editor.abort();
                return null;
            }
            // A short body fails when the server gave a length, so a truncated file is never
            // committed; an unknown or zero length skips the check.
            if (response.contentLength > 0 && written != response.contentLength) {
                throw new IOException("incomplete download: " + written + "/" + response.contentLength);
            }
            if (bridgeFile != null) {
                copy(new FileInputStream(bridgeFile), editor.getOutputStream(), -1);
            }
            editor.commit();
            if (bridgeFile != null) {
                config.getBridgeHandler().bridgeFileDone(bridgeFile, url);
            }
        } catch (IOException e) {
            editor.abort();
            closeQuietly(response.body);
            throw e;
        }
        // Read back by uri, so the caller gets the committed entry even when a rewritten url was
        // fetched.
        return diskCache.get(uri);
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies and closes the input; -1 when cancelled on the way.
     */
    private long copy(InputStream in, OutputStream out, long total) throws IOException {
        long done = 0;
        // Starting at 0 makes the first chunk report at once, since uptime is far past 100 ms;
        // later reports come at most every 100 ms.
        long lastReport = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so the chunk just read is dropped on
                // cancel.
                if (canceled) {
                    return -1;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.uptimeMillis();
                if (progressListener != null && now - lastReport > 100) {
                    lastReport = now;
                    final long d = done;
                    engine.post(() -> progressListener.onProgress(d, total));
                }
            }
        } finally {
            // The input is closed on every path, including a cancel, while the output is left open
            // for the caller.
            in.close();
        }
        return done;
    }

    private static byte[] read(InputStream in) throws IOException {
        return ImageDecoder.readAll(in);
    }
}
