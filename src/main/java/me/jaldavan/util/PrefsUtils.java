/*
 * Thin static wrappers over `SharedPreferences`, where every call names its preference file and
 * opens it in private mode through the application context. The write helpers each take a fresh
 * editor and apply a single change. `getObject` stores objects as JSON strings and reads them back
 * through fastjson.
 */
package me.jaldavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import me.jaldavan.App;

/**
 * Shared Preference 工具类
 */
public class PrefsUtils {

    public static SharedPreferences getPrefs(String prefsName) {
        // Requires `App.appContext` to be set before any call; the platform caches the returned
        // instance per file name.
        return App.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static <T> T getObject(@NonNull String prefsName, @NonNull String key, @NonNull Class<T> clazz) {
        String json = getString2(prefsName, key, null);
        if (json == null) {
            return null;
        }
        try {
            // A missing key and a parse failure both yield null; the failure is printed and passed
            // to `Logger.logException`.
            return JSON.parseObject(json, clazz);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            Logger.logException(ignored);
        }
        return null;
    }

    public static void remove(String prefsName, String key) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.remove(key);
        // `apply()` updates the in-memory values at once and writes to disk in the background, so
        // a read right after this call already sees the change.
        editor.apply();
    }

    public static void putInt(String prefsName, String key, int value) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String prefsName, String key, long value) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String prefsName, String key, String value) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String prefsName, String key, boolean value) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt2(String prefsName, String key, int defValue) {
        return getPrefs(prefsName).getInt(key, defValue);
    }

    /**
     * The result is boxed, but it is never null because the primitive default stands in for a
     * missing key.
     */
    public static Long getLong2(String prefsName, String key, long defValue) {
        return getPrefs(prefsName).getLong(key, defValue);
    }

    public static String getString2(String prefsName, String key, String defValue) {
        return getPrefs(prefsName).getString(key, defValue);
    }

    public static boolean getBoolean2(String prefsName, String key, boolean defValue) {
        return getPrefs(prefsName).getBoolean(key, defValue);
    }

    public static void clear(String prefsName) {
        final SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        editor.clear();
        editor.apply();
    }

}
