/*
 * Reads typed query parameters from a Uri and returns the caller's default when the key is absent
 * or its text does not parse.
 */
package com.duanqu.qupai.common;

import android.net.Uri;

public class UriQueryUtil {
    public static boolean getQueryB(Uri uri, String key, boolean def) {
        String val = uri.getQueryParameter(key);
        if (val == null) return def;
        try {
            // parseBoolean never throws: only "true" in any letter case gives true, so "yes" or
            // "1" yield false rather than def.
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            return def;
        }
    }

    public static <E extends Enum<E>> E getQueryE(Uri uri, String key, E def) {
        String val = uri.getQueryParameter(key);
        if (val == null) return def;
        try {
            // The enum type is taken from def, and names must match exactly; a null def makes
            // every call return null.
            return Enum.valueOf(def.getDeclaringClass(), val);
        } catch (Throwable t) {
            return def;
        }
    }

    public static int getQueryI(Uri uri, String key, int def) {
        String val = uri.getQueryParameter(key);
        if (val == null) return def;
        try {
            return Integer.parseInt(val);
        } catch (Throwable t) {
            return def;
        }
    }

    public static long getQueryL(Uri uri, String key, long def) {
        String val = uri.getQueryParameter(key);
        if (val == null) return def;
        try {
            return Long.parseLong(val);
        } catch (Throwable t) {
            return def;
        }
    }
}
