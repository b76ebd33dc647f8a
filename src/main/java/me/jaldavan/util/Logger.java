/*
 * Writes messages to logcat under a fixed default tag or under a tag chosen by the caller through
 * Tag. Each method that takes a message and arguments passes them through format, which leaves the
 * message as is when there are no arguments. Because of that, a message with a stray '%' is still
 * logged when no arguments are passed. Tag keeps one tag for repeated calls and formats messages
 * the same way.
 */
package me.jaldavan.util;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logcat facade. Messages are format strings with optional arguments ("%s", "%d"...); a message
 * whose arguments do not fit its format is logged with the arguments appended.
 */
public class Logger {

    private static final String DEFAULT_TAG = "jaldavan";

    /**
     * A null message becomes the text "null", so String.format never gets a null format.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            msg = "null";
        }
        // Without arguments no formatting is done, so "100%" is logged as written and does not
        // throw.
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            // The default locale applies, so %d and %f use that locale's digits and separators.
            return String.format(Locale.getDefault(), msg, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(msg);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    public static void log(String msg, Object... args) {
        Log.d(DEFAULT_TAG, format(msg, args));
    }

    public static void logf(String msg, Object... args) {
        log(msg, args);
    }

    public static void debug(String msg, Object... args) {
        Log.d(DEFAULT_TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        debug(msg, args);
    }

    public static void d(String msg, Throwable throwable) {
        Log.d(DEFAULT_TAG, msg, throwable);
    }

    public static void info(String msg, Object... args) {
        Log.i(DEFAULT_TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(DEFAULT_TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        e(msg, args);
    }

    public static void error(Throwable throwable, String msg, Object... args) {
        Log.e(DEFAULT_TAG, format(msg, args), throwable);
    }

    public static void logException(Throwable throwable) {
        // The message is String.valueOf(throwable), which is the throwable's toString and includes
        // its class name.
        Log.e(DEFAULT_TAG, String.valueOf(throwable), throwable);
    }

    public static Tag tag(String tag) {
        return new Tag(tag);
    }

    public static Tag withTag(String tag) {
        return tag(tag);
    }

    /**
     * Logs under one tag.
     */
    public static class Tag {
        private final String tag;

        Tag(String tag) {
            // A null tag falls back to the default tag.
            this.tag = tag == null ? DEFAULT_TAG : tag;
        }

        public void d(String msg, Object... args) {
            Log.d(tag, format(msg, args));
        }

        public void i(String msg, Object... args) {
            Log.i(tag, format(msg, args));
        }

        public void e(String msg, Object... args) {
            Log.e(tag, format(msg, args));
        }

        public void log(String msg, Object... args) {
            d(msg, args);
        }
    }
}
