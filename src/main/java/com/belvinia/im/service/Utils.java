/*
 * Helper for IMDaemonService's liveness check: it scans the running app processes for an exact
 * process-name match.
 */
package com.belvinia.im.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 推送服务的工具方法 .
 */
public class Utils {

    /**
     * @param processName 完整进程名，如 包名 + ":IMService"
     * @return 该进程当前是否在运行
     */
    public static boolean isProessRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager or a process list the process counts as not running, which
        // makes the daemon start the service again.
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (processName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
