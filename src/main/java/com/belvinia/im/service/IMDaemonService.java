/*
 * A service that checks once a minute whether the push service's process is alive and starts
 * IMService when it is not. The check runnable reschedules itself on the handler, so a single
 * chain of checks runs until onDestroy removes it.
 */
package com.belvinia.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.belvinia.im.Constact;

/**
 * 守护服务（运行在 :IMDaemonService 进程）：每分钟检查一次推送服务进程，不在运行时重新启动 IMService.
 */
public class IMDaemonService extends Service {
    private static final long CHECK_INTERVAL = 60000;

    private final Handler  handler = new Handler();
    private final Runnable check   = new Runnable() {
        @Override
        public void run() {
            if (!Utils.isProessRunning(IMDaemonService.this, getPackageName() + Constact.PROGRESS_NAME_SERVICE)) {
                startService(new Intent(IMDaemonService.this, IMService.class));
            }
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing pending checks first keeps repeated start commands from stacking extra chains
        // of checks.
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
