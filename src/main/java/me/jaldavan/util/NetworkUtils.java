/*
 * Reads the active network from ConnectivityManager and reduces it to a connected flag or to one
 * of four NetworkType values. A null context or a missing service counts as no network, so callers
 * need no null checks. getNetworkType also stores its answer in lastType.
 */
package me.jaldavan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online and over which kind of network.
 */
public class NetworkUtils {

    public enum NetworkType {
        NONE, WIFI, MOBILE, OTHER
    }

    /**
     * The type seen at the last refreshNetworkState or getNetworkType call.
     */
    private static volatile NetworkType lastType = NetworkType.NONE;

    private static NetworkInfo getActiveInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        NetworkType type;
        // A network that exists but is not connected counts as NONE, the same as no network.
        if (info == null || !info.isConnected()) {
            type = NetworkType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetworkType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = NetworkType.MOBILE;
        } else {
            // Any other transport, such as Ethernet or Bluetooth, becomes OTHER.
            type = NetworkType.OTHER;
        }
        // lastType is volatile, so a value written here on one thread is seen by other threads.
        lastType = type;
        return type;
    }

    public static NetworkType refreshNetworkState(Context context) {
        return getNetworkType(context);
    }
}
