/*
 * Works out the name of the running process and whether it is the app's main process. The name
 * comes first from the `ActivityManager` list of running processes, matched by pid. If that yields
 * nothing, it is read from the process's `cmdline` file. The first result is cached for the life
 * of the process.
 */
package me.jaldavan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.util.List;

/**
 * 获取进程名字
 */
public class ProcessUtils {

    /**
     * Caches whatever the first lookup returns, including the empty string from a failed lookup,
     * so a failure is never retried.
     */
    private static String processName;

    public static boolean isMainProcess(Context context) {
        ApplicationInfo app = context.getApplicationInfo();
        String mainProcessName = null;
        if (app != null) {
            mainProcessName = app.processName;
        }
        // When the manifest gives no explicit process name, the main process runs under the
        // package name, so that name is used for the comparison.
        if (TextUtils.isEmpty(mainProcessName)) {
            mainProcessName = context.getPackageName();
        }
        String currentProcessName = getProcessName(context);
        // A missing name becomes empty so the `equals` call below has a non-null argument; it then
        // simply fails to match.
        if (currentProcessName == null || currentProcessName.length() == 0) {
            currentProcessName = "";
        }
        return mainProcessName.equals(currentProcessName);
    }

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }

        processName = getProcessNameInternal(context);
        return processName;
    }


    private static String getProcessNameInternal(Context context) {
        int pid = android.os.Process.myPid();
        if (context == null || pid <= 0) {
            return "";
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppList = activityManager
                    .getRunningAppProcesses();

            if (runningAppList != null) {
                ActivityManager.RunningAppProcessInfo appProcInfo = null;

                try {
                    // The loop is wrapped in try/catch so that an exception while scanning only
                    // logs and falls through to the file-based lookup.
                    for (ActivityManager.RunningAppProcessInfo info : runningAppList) {
                        if (info.pid == pid) {
                            appProcInfo = info;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.e("getProcessNameInternal exception:" + e.getMessage());
                }

                if (appProcInfo != null) {
                    return appProcInfo.processName;
                }
            }
        }

        byte[] buffer = new byte[128];
        FileInputStream in = null;

        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            int len = in.read(buffer);

            // The process's `cmdline` file holds the argument strings separated by NUL bytes. The
            // scan stops at the first byte that is zero or negative, which is the NUL after the
            // name or any non-ASCII byte. For example, `app:remote\0` becomes `app:remote`.
            if (len > 0) {
                for (int i = 0; i < len; ++i) {
                    if (buffer[i] > 128 || buffer[i] <= 0) {
                        len = i;
                        break;
                    }
                }

                // Names longer than the 128-byte buffer come back cut off, and the bytes are
                // decoded with the platform's default charset.
                return new String(buffer, 0, len);
            }

            return "";
        } catch (Exception e) {
            Logger.e("getProcessNameInternal exception:" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }

        return "";
    }

}
