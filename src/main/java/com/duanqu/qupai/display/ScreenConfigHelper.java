/*
 * Overrides an activity's configuration so its screen size fields match the full physical display
 * in dp, and keeps the activity in sticky immersive mode. attachBaseContext passes the incoming
 * context's configuration through getConfiguration into applyOverrideConfiguration. Every step is
 * skipped below KitKat, where getConfiguration returns its base unchanged.
 */
package com.duanqu.qupai.display;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.duanqu.qupai.common.PixelUtil;

public final class ScreenConfigHelper {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void applyConfiguration(Activity activity, Configuration config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        // applyOverrideConfiguration must run before the activity's resources are first used, so
        // call this from attachBaseContext.
        activity.applyOverrideConfiguration(getConfiguration(activity, config));
    }

    public static void attachBaseContext(Activity activity, Context context) {
        applyConfiguration(activity, context.getResources().getConfiguration());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Configuration getConfiguration(Context context, Configuration base) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return base;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics measures the whole display, including areas taken by system bars, so
        // these sizes can exceed the usable window.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        Configuration config = new Configuration(base);

        // Pixels are divided by density to get dp: 1080 x 1920 at density 3.0 gives 360 x 640, and
        // smallestScreenWidthDp becomes 360.
        float w = metrics.widthPixels / metrics.density;
        float h = metrics.heightPixels / metrics.density;

        int widthDp = Math.round(w);
        int heightDp = Math.round(h);
        config.screenWidthDp = widthDp;
        config.screenHeightDp = heightDp;
        config.smallestScreenWidthDp = Math.min(widthDp, heightDp);

        return config;
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        // The flags are reapplied each time the window regains focus; losing focus changes
        // nothing.
        if (hasFocus) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
