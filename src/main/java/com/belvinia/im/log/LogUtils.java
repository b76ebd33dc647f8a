/*
 * Sends SDK log lines to android.util.Log. The two-argument form logs at debug, a LogFun picks
 * info or debug, and a Throwable always goes to error.
 */
package com.belvinia.im.log;

import android.util.Log;

/**
 * 推送SDK的日志输出（android.util.Log）.
 */
public class LogUtils {

    /**
     * 日志级别 .
     */
    public enum LogFun {
        DEBUG, INFO
    }

    public static void writeLog(String tag, String msg) {
        writeLog(tag, msg, LogFun.DEBUG);
    }

    public static void writeLog(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void writeLog(String tag, String msg, LogFun level) {
        if (level == LogFun.INFO) {
            Log.i(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }
}
