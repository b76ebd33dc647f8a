/*
 * Device and app information helpers. Most of them reach system services or resources through
 * App.appContext, and the version and id methods take a Context. getDeviceId stores a generated id
 * in private shared preferences, so later calls return the same value. The list helpers handle
 * null and single items, and the version readers swallow exceptions and return a fallback.
 */
package me.jaldavan.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.jaldavan.App;

public class Utils {

    /**
     * Makes a shallow copy: the new list shares the same elements. A null list throws.
     */
    public static <T> ArrayList<T> copyList(List<T> list) {
        ArrayList<T> arrayList = new ArrayList<T>();
        for (T t : list) {
            arrayList.add(t);
        }
        return arrayList;
    }

    /**
     * alpha is expected in 0..1 and scaled with truncation, so 0.5 gives 127. The RGB channels are
     * kept.
     */
    public static int setColorAlpha(int color, float alpha) {
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Multiplies by the display density and truncates: 10 dp at density 2.75 gives 27 px.
     */
    public static int d2p(float dip) {
        float density = App.appContext.getResources().getDisplayMetrics().density;
        return (int) (dip * density);
    }

    public static int getStatusBarHeight(Resources res) {
        return getInternalDimensionSize(res, "status_bar_height");
    }

    /**
     * Looks up a framework dimension by name in the "android" package. When the lookup finds
     * nothing it gives 0, so callers get 0 rather than an exception.
     */
    private static int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        final int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static final boolean isScreenLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) App.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public static final boolean isScreenOn() {
        PowerManager pm = (PowerManager) App.appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Only a mounted, writable state counts. MEDIA_MOUNTED_READ_ONLY returns false.
     */
    public static boolean isSDCardEnable() {
        String SDState = Environment.getExternalStorageState();
        return ((SDState != null) && SDState.equals(Environment.MEDIA_MOUNTED));
    }

    public static int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Any exception stops the building and returns the text built so far. The resolution is
     * written height first, then width.
     */
    public static String getDeviceInfo(Context context) {
        String deviceInfo = "";
        try {
            deviceInfo += "  应用版本 : " + getLocalAppVersion(context);
            deviceInfo += "  设备型号 : " + android.os.Build.MANUFACTURER
                    + " " + android.os.Build.MODEL;
            deviceInfo += "  系统版本 : " + android.os.Build.VERSION.RELEASE;
            deviceInfo += "  cpu信息 : " + android.os.Build.CPU_ABI;
            deviceInfo += "  分辨率 : " + ViewUtils.getScreenHeightDefault() + " * " + ViewUtils.getScreenWidthDefault();
        } catch (Exception e) {
        }
        return deviceInfo;
    }

    public static String getLocalAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String localAppVersion = null;
        try {
            // Queries this app's own package, so the given context only supplies the
            // PackageManager. The result is null if the lookup fails.
            PackageInfo info = pm.getPackageInfo("me.jaldavan", 0);
            localAppVersion = info.versionName;
        } catch (Exception e) {
        }
        return localAppVersion;
    }

    public static int getLocalAppVersionInt(Context context) {
        PackageManager pm = context.getPackageManager();
        int localAppVersion = 100;
        try {
            PackageInfo info = pm.getPackageInfo("me.jaldavan", 0);
            // Dots are removed before parsing, so "1.2.3" gives 123. Any failure, including a
            // non-numeric name, leaves 100.
            localAppVersion = Integer.valueOf(info.versionName.replace(".", ""));
        } catch (Exception e) {
        }
        return localAppVersion;
    }

    /**
     * Falls back to a random UUID when Build.SERIAL is empty or unknown. The UUID is stored so later calls
     * return the same id. commit() writes it synchronously.
     */
    public static String getDeviceId(Context context) {
        // The stored value is only read when SERIAL is blank or Build.UNKNOWN. Otherwise the
        // serial itself is returned and nothing is stored.
        String deviceId = Build.SERIAL;
        if (StringUtils.isEmpty(deviceId) || Build.UNKNOWN.equals(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("chouti-push-device-id", Context.MODE_PRIVATE);
            deviceId = prefs.getString("serial", null);
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("serial", deviceId);
                edit.commit();
            }
        }
        return deviceId;
    }

    /**
     * A null list counts as 0, so callers can skip the null check.
     */
    public static int getCollectionsSize(List list) {
        return list == null ? 0 : list.size();
    }

    /**
     * A new list holding the one item.
     */
    public static ArrayList<String> asArrayList(String item) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(item);
        return list;
    }
}
