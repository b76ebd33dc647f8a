/*
 * Moves work between the main thread and background tasks. The main-thread methods share one
 * Handler on the main looper, created lazily under the class lock after a second null check.
 * runInBackground and enqueueTask hand work to the task manager's priority queue wrapped in a
 * RunnableTask.
 */
package me.jaldavan.util.helper;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import me.jaldavan.util.task.RunnableTask;
import me.jaldavan.util.task.core.TaskManager;

public class ThreadUtils {

    private static Handler mainHandler;

    public static void runOnMainThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs inline, before this method returns; on any other
        // thread it is posted and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                synchronized (ThreadUtils.class) {
                    if (mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }
                }
            }
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(@NonNull Runnable runnable, long delayMillis) {
        // A zero or negative delay takes the immediate path, so a call from the main thread runs
        // the runnable inline rather than queueing it.
        if (delayMillis <= 0) {
            runOnMainThread(runnable);
        } else {
            if (mainHandler == null) {
                synchronized (ThreadUtils.class) {
                    if (mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }
                }
            }
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Always queues the runnable on the main looper, even from the main thread, so it runs after
     * the current main-thread work.
     */
    public static void post(@NonNull Runnable runnable) {
        if (mainHandler == null) {
            synchronized (ThreadUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(runnable);
    }

    public static boolean isOffMainThread() {
        return !isMainThread();
    }

    public static void runInBackground(@NonNull Runnable runnable) {
        // When already off the main thread, the runnable runs on the caller's thread instead of
        // being queued.
        if (isOffMainThread()) {
            runnable.run();
        } else {
            enqueueTask(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void enqueueTask(@NonNull Runnable runnable) {
        // The runnable's toString becomes the task's name.
        TaskManager.getInstance().executePriority(new RunnableTask(runnable.toString(), runnable));
    }

    public static long measureRunTime(@NonNull Runnable runnable) {
        // Measures in wall-clock milliseconds, running the runnable on the caller's thread.
        long currentTime = System.currentTimeMillis();
        runnable.run();
        return System.currentTimeMillis() - currentTime;
    }
}
