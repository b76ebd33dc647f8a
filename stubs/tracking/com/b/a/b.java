package com.b.a;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for the user-analytics SDK that Tracker calls under the obfuscated names com.b.a.b and
 * com.b.a.b.a; no registry serves it. There is no analytics server here, so nothing is recorded.
 */
public class b {

    /** Sets the screen density. */
    public static void a(float density) {
    }

    /** Sets the user id. */
    public static void d(String uid) {
    }

    /** An event without properties. */
    public static void b(String event) {
    }

    /** An event with properties. */
    public static void a(String event, Map<String, String> properties) {
    }

    /** A page started. */
    public static void a(String page, boolean autoEnd) {
    }

    /** A page ended. */
    public static void c(String page) {
    }

    /** The SDK's set-up: three switches and then the start with the app's key. */
    public static class a {

        public a a(boolean enabled) {
            return this;
        }

        public a a(int level) {
            return this;
        }

        public a b(boolean enabled) {
            return this;
        }

        public void a(Context context, String apiKey) {
        }
    }
}
