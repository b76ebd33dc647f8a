/*
 * Downloads voice files into cache files keyed by their url, each on a new thread. After each
 * success it asks the RecyclerView adapter to refresh through the handler. load queues a
 * DownloadTask and starts waiting tasks up to the running limit, and each finished task frees its
 * slot and starts the next. Because tasks are equal when their urls match ignoring case, a url
 * already waiting or running is not added twice.
 */
package me.jaldavan.component.voice;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;

import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.http.ApiRequester;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;

public class VoiceLoader {

    private Context context;
    private Handler handler;

    private LoaderConfig config;

    private List<Runnable> waitingTasks;
    private List<Runnable> runningTasks;
    private ArrayMap<String, Long> lastFailTimes;
    private RecyclerView.Adapter adapter;
    private ArrayList<String> recentFailedUrls;

    boolean stopped;

    public VoiceLoader(Context context, Handler handler, RecyclerView.Adapter adapter) {
        this(context, handler, new LoaderConfig().setCacheDir(CacheUtil.getFilesCacheDir(context).getAbsolutePath()), adapter);
    }

    public VoiceLoader(Context context, Handler handler, LoaderConfig config, RecyclerView.Adapter adapter) {
        init(context, handler, config, adapter);
    }

    /**
     * A running task is ignored and a waiting one moves to the end. Otherwise, once waiting plus
     * running reaches getMaxRunning, the oldest waiting task is dropped first. Example with
     * defaults: 5 running and 1 waiting means a new url evicts the waiting one.
     */
    private synchronized void enqueue(Runnable task) {
        if (runningTasks.contains(task)) {
            return;
        }

        if (waitingTasks.contains(task)) {
            waitingTasks.remove(task);
            waitingTasks.add(task);
            return;
        }

        if (waitingTasks.size() + runningTasks.size() < config.getMaxRunning()) {
            waitingTasks.add(task);
        } else {
            waitingTasks.remove(0);
            waitingTasks.add(task);
        }
    }

    /**
     * Keeps starting tasks while fewer than getMaxWaiting are running. It takes the oldest task
     * under ORDER_FIFO and the newest otherwise, giving each its own thread.
     */
    private synchronized void startTasks() {
        Runnable task;

        while (!stopped && runningTasks.size() < config.getMaxWaiting() && waitingTasks.size() > 0) {
            if (config.getOrder() == LoaderConfig.ORDER_FIFO) {
                task = waitingTasks.remove(0);
            } else {
                task = waitingTasks.remove(waitingTasks.size() - 1);
            }
            runningTasks.add(task);
            new Thread(task).start();
        }
    }

    private void init(Context context, Handler handler, LoaderConfig config, RecyclerView.Adapter adapter) {
        this.config = config;
        this.handler = handler;
        this.context = context;
        this.adapter = adapter;

        waitingTasks = Collections.synchronizedList(new ArrayList<Runnable>());
        runningTasks = Collections.synchronizedList(new ArrayList<Runnable>());
        lastFailTimes = new ArrayMap<>();
        recentFailedUrls = new ArrayList<String>();
    }

    private synchronized void recordFailure(String url) {
        lastFailTimes.put(url, System.currentTimeMillis());
    }

    /**
     * A failure entry older than 2000 ms is cleared, and the task is queued either way. Any
     * exception while queuing or starting is logged and recorded as a failure for the url.
     */
    public void load(String url) {
        if (StringUtils.isEmpty(url)) return;

        try {
            Long lastFailedTime;
            synchronized (this) {
                lastFailedTime = lastFailTimes.get(url);
            }
            long now = System.currentTimeMillis();
            if (lastFailedTime != null && now - lastFailedTime > 2000) {
                synchronized (this) {
                    lastFailTimes.remove(url);
                }
            }
            enqueue(new DownloadTask(url));
            startTasks();
        } catch (Throwable e) {
            Logger.error("VoiceLoader:%s", e);
            recordFailure(url);
        }
    }

    class DownloadTask implements Runnable {

        private ResponseBody body;
        private String localPath;
        private String url;

        public DownloadTask(String url) {
            this.url = url;
            this.localPath = CacheUtil.hashKey(url);
        }

        /**
         * The slot is freed and the queue restarted before the success check, so a failed download
         * also lets the next task run. Only a success with a handler posts the adapter refresh to
         * the handler's thread.
         */
        private synchronized void finish(boolean success) {
            runningTasks.remove(this);
            startTasks();
            if (!success || handler == null) {
                return;
            }
            final DownloadTask task = this;
            handler.post(() -> task.notifyAdapter());
        }

        private void notifyAdapter() {
            adapter.notifyDataSetChanged();
        }

        public void release() {
            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Case-insensitive url equality lets contains and remove match a task created by a
         * separate load call for the same url.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadTask) {
                DownloadTask another = (DownloadTask) o;
                if (url.equalsIgnoreCase(another.url)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * After the url check, every path records its outcome and calls finish, which frees the
         * running slot. The finally block closes the response body.
         */
        @Override
        public void run() {
            if (url == null) return;
            Logger.debug("VoiceLoader:%s", "down_url=" + url);
            try {
                body = ApiRequester.downloadBody(url);
                if (body == null) {
                    recordFailure(url);
                    finish(false);
                    return;
                }
                InputStream input = body.byteStream();
                Logger.debug("VoiceLoader:%s", "contentLength=" + body.contentLength());
                if (input == null) {
                    recordFailure(url);
                    finish(false);
                    return;
                }
                // If the copy reports false, the url is recorded as failed and the running slot is
                // still released.
                if (FileUtils.copyStreamBuffered(input, new FileOutputStream(CacheUtil.getCacheFile(context, url)))) {
                    finish(true);
                } else {
                    recordFailure(url);
                    finish(false);
                }
            } catch (Throwable e) {
                recordFailure(url);
                finish(false);
                Logger.error("VoiceLoader:%s", e);
            } finally {
                release();
            }
        }
    }

    /**
     * getMaxRunning bounds waiting plus running in enqueue, and getMaxWaiting bounds running in
     * startTasks.
     */
    public static class LoaderConfig {

        public static final int ORDER_FIFO = 0;

        protected int maxRunning = 6;
        protected int maxWaiting = 5;
        protected int order = ORDER_FIFO;

        protected String cacheDir;

        public int getMaxRunning() {
            return maxRunning;
        }

        /**
         * A null or blank directory is ignored and the previous value is kept.
         */
        public LoaderConfig setCacheDir(String cacheDir) {
            if (cacheDir != null && cacheDir.trim().length() > 0) {
                this.cacheDir = cacheDir;
            }
            return this;
        }

        public int getMaxWaiting() {
            return maxWaiting;
        }

        public int getOrder() {
            return order;
        }
    }
}
