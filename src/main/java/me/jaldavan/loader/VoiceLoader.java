/*
 * Downloads urls into their disk cache files using the same bounded queue and thread-per-task
 * scheme as ImageLoader. load queues a LoaderTask, executeTask starts it on a new thread up to the
 * concurrency limit, and the task copies the response into Cache.getCachePath. Each task, whether
 * it succeeds or fails, ends in taskEnd, which frees its slot, starts waiting tasks and posts
 * notifyDataSetChanged for the adapter through the supplied handler. The queues, failure records
 * and handler belong to each instance.
 */
package me.jaldavan.loader;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.jaldavan.cache.Cache;
import me.jaldavan.net.HttpService;
import me.jaldavan.util.CTLog;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.StringUtils;

public class VoiceLoader {

    private Config config;

    private Context context;

    private List<Runnable> taskQueue;
    private List<Runnable> runningTaskQueue;
    private HashMap<String, Long> failUrlTimeRecords;// 失败的url
    /**
     * Supplied by the caller; adapter notifications run on its looper's thread, and a null handler
     * means no notification is posted.
     */
    private Handler handler;
    private RecyclerView.Adapter adapter;
    private ArrayList<String> transitions;

    boolean isStop;

    public VoiceLoader(Context context, Handler handler, RecyclerView.Adapter adapter) {
        this(context, handler, new Config().cacheDir(Cache.getFileDiskCacheDir(context)
                .getAbsolutePath()), adapter);
    }

    public VoiceLoader(Context context, Handler handler, Config config, RecyclerView.Adapter adapter) {
        init(context, handler, config, adapter);
    }

    private void init(Context context, Handler handler, Config config,
                      RecyclerView.Adapter adapter) {
        this.config = config;
        this.handler = handler;
        this.context = context;
        this.adapter = adapter;
        taskQueue = Collections.synchronizedList(new ArrayList<Runnable>());
        runningTaskQueue = Collections.synchronizedList(new ArrayList<Runnable>());
        failUrlTimeRecords = new HashMap<String, Long>();
        transitions = new ArrayList<String>();
    }

    /**
     * As in ImageLoader, a failure record older than 2000 ms is cleared and any Throwable while
     * queuing records the url as failed. No disk lookup happens first, so each load that is queued
     * downloads the file again.
     */
    public void load(final String url) {
        if (StringUtils.isEmpty(url) == false) {
            try {
                Long time = (Long) failUrlTimeRecords.get(url);
                if (time != null) {
                    if ((System.currentTimeMillis() - time.longValue()) > 2000) {
                        synchronized (this) {
                            failUrlTimeRecords.remove(url);
                        }
                    }
                }
                addTaskToQueue(new LoaderTask(url));
                executeTask();
            } catch (Throwable t) {
                CTLog.e("VoiceLoader", t);
                addUrlToFailUrls(url);
            }
        }
    }

    /**
     * Same scheduling as ImageLoader: it starts tasks until the concurrency limit is reached or
     * nothing waits, taking the oldest waiting task when order is 0 and the newest otherwise.
     */
    private synchronized void executeTask() {
        while (!isStop && (runningTaskQueue.size() < config.getMaxConcurrentTaskNum()) && (taskQueue.size() > 0)) {
            Runnable task;
            if (config.getExecOrder() == 0) {
                task = taskQueue.remove(0);
            } else {
                int last = taskQueue.size() - 1;
                task = taskQueue.remove(last);
            }
            runningTaskQueue.add(task);
            new Thread(task).start();
        }
    }

    /**
     * A url (ignoring case) that is already running is ignored, and one that is waiting moves to
     * the tail. Past maxTaskNum, counting running tasks too, the oldest waiting task is dropped.
     */
    private synchronized void addTaskToQueue(Runnable task) { // 从末尾添加至等待列表
        if (runningTaskQueue.contains(task)) {
            return;
        }
        if (taskQueue.contains(task)) {
            taskQueue.remove(task);
            taskQueue.add(task);
        } else if ((taskQueue.size() + runningTaskQueue.size()) < config.getMaxTaskNum()) {
            taskQueue.add(task);
        } else {// 当超过最大数量，则删除第一个再添加
            taskQueue.remove(0);
            taskQueue.add(task);
        }
    }

    private synchronized void addUrlToFailUrls(String url) {
        failUrlTimeRecords.put(url, System.currentTimeMillis());
    }

    class LoaderTask implements Runnable {
        private String url;
        private String cacheKey;
        private ResponseBody body;

        /**
         * Identity is the url alone, ignoring case, so two loads that differ only in letter case
         * count as the same task.
         */
        @Override
        public boolean equals(Object task) {
            if (task instanceof LoaderTask) {
                LoaderTask returnder = (LoaderTask) task;
                if (url.equalsIgnoreCase(returnder.url)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public LoaderTask(String url) {
            this.url = url;
            cacheKey = Cache.getCacheKey(url);
        }

        @Override
        public void run() {
            if (url != null) {
                CTLog.d("VoiceLoader", "down_url=" + url);
                try {
                    new HttpService(context);
                    body = HttpService.downloadFile(context, url);
                    if (body == null) {
                        addUrlToFailUrls(url);
                        taskEnd(true);
                        return;
                    }
                    InputStream mInStream = body.byteStream();
                    long totalLength = body.contentLength();
                    CTLog.d("VoiceLoader", "contentLength=" + totalLength);
                    if (mInStream == null) {
                        addUrlToFailUrls(url);
                        taskEnd(true);
                        return;
                    }
                    OutputStream outputStream = new FileOutputStream(Cache.getCachePath(context, url));
                    if (!IOUtils.inputStreamToOutputStream(mInStream, outputStream)) {
                        // A failed copy records the url as failed and frees this task's running
                        // slot.
                        addUrlToFailUrls(url);
                        taskEnd(true);
                        return;
                    }
                    // Success also ends through taskEnd, so the adapter is notified once the file
                    // is complete.
                    taskEnd(true);
                } catch (Throwable e) {
                    addUrlToFailUrls(url);
                    taskEnd(true);
                    CTLog.e("VoiceLoader", e);
                } finally {
                    // Closes the body on every path, including the early returns.
                    closeDown();
                }
            } else {
                return;
            }
        }

        public void closeDown() {
            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Synchronized on the task, while executeTask locks the loader. The whole adapter is
         * refreshed whether the download succeeded or failed, because failure paths call this too.
         */
        private synchronized void taskEnd(boolean executeNextTask) {
            runningTaskQueue.remove(this);
            executeTask();
            if (executeNextTask && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
