package com.baidu.mobstat;

import android.content.Context;

/**
 * Stands in for Baidu statistics' StatService (com.baidu.mobstat) under the obfuscated method
 * names the app calls; no registry serves the SDK. There is no statistics server here, so every
 * call records nothing.
 */
public class StatService {

    /** Sets the app's channel. */
    public static void a(Context context, String channel, boolean saveChannel) {
    }

    /** Sets the session timeout in seconds. */
    public static void a(int seconds) {
    }

    /** Sets the delay before logs are sent, in seconds. */
    public static void b(int seconds) {
    }

    /** Turns debug logging on or off. */
    public static void a(boolean debug) {
    }

    /** A page (activity) resumed. */
    public static void a(Context context) {
    }

    /** A page (activity) paused. */
    public static void b(Context context) {
    }

    /** A named page started. */
    public static void a(Context context, String page) {
    }

    /** A named page ended. */
    public static void b(Context context, String page) {
    }

    /** An event with a label. */
    public static void a(Context context, String eventId, String label) {
    }
}
