/*
 * Runs submitted tasks on a pool of background threads and takes queued tasks in priority order.
 */
package com.allaren.image.download;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs load requests by priority on a few background threads.
 */
public class DownloadExecutor extends ThreadPoolExecutor {

    public DownloadExecutor(int coreThreads, int maxThreads) {
        // Core and maximum both take the larger argument, and queued tasks must be Comparable for
        // the PriorityBlockingQueue.
        super(Math.max(coreThreads, maxThreads), Math.max(coreThreads, maxThreads), 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
