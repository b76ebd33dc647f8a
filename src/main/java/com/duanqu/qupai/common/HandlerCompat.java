/*
 * Stops a looper once its queued work has run. On API 18 and later it calls the platform's
 * quitSafely; on older releases it posts a quit task, so messages queued ahead of that task still
 * run first.
 */
package com.duanqu.qupai.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerCompat {
    public static void quitSafely(Handler handler) {
        final Looper looper = handler.getLooper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            quitSafely18(looper);
        } else {
            // Before API 18 there is no quitSafely, so the quit is queued as an ordinary message
            // behind the pending ones.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    looper.quit();
                }
            });
        }
    }

    public static void quitSafely(HandlerThread handlerThread) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            quitSafely18(handlerThread);
        } else {
            // This temporary Handler on the thread's looper exists only to reach the posting path
            // above.
            Handler handler = new Handler(handlerThread.getLooper());
            quitSafely(handler);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void quitSafely18(HandlerThread handlerThread) {
        handlerThread.quitSafely();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void quitSafely18(Looper looper) {
        looper.quitSafely();
    }
}
