/*
 * Works around view refresh quirks before KitKat, derives the device's natural orientation, and
 * measures view positions into one static two-int buffer. The set*Location methods write that
 * buffer and getX and getY read it, so read the values right after setting them, on the same
 * thread, before another set call overwrites them.
 */
package com.duanqu.qupai.common;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class ViewUtil {
    private static final int INDEX_X = 0;
    private static final int INDEX_Y = 1;
    private static final int[] TEMP_INT2 = new int[2];

    public static void bringToFront(View v) {
        v.getParent().bringChildToFront(v);
        // From KitKat on, bringChildToFront is enough; older releases also get a layout pass and a
        // redraw so the new order shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return;

        v.getParent().requestLayout();
        v.invalidate();
    }

    public static int getNaturalOrientation(Context c) {
        final Resources r = c.getResources();
        int orientation = r.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) return orientation;
        final WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        boolean naturalIsLandscape;
        // At rotation 0 or 180 the current orientation is the natural one; at 90 or 270 it is
        // swapped, so a landscape reading at ROTATION_90 means the natural orientation is
        // portrait.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                naturalIsLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
                break;
            default:
                naturalIsLandscape = !(orientation == Configuration.ORIENTATION_LANDSCAPE);
                break;
        }
        return naturalIsLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getX() {
        return TEMP_INT2[INDEX_X];
    }

    public static int getY() {
        return TEMP_INT2[INDEX_Y];
    }

    public static void setBackgroundDrawable(ActionBar ab, Drawable d) {
        ab.setBackgroundDrawable(d);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return;
        // Before KitKat, the title is cleared and set back after the background change, which
        // forces the action bar to refresh.
        final CharSequence title = ab.getTitle();
        ab.setTitle(null);
        ab.setTitle(title);
    }

    public static void setLocationInWindow(View v) {
        v.getLocationInWindow(TEMP_INT2);
    }

    public static void setLocationOnScreen(View v) {
        v.getLocationOnScreen(TEMP_INT2);
    }

    public static void setRelativeLocation(View v, View ref) {
        ref.getLocationInWindow(TEMP_INT2);
        int x = TEMP_INT2[INDEX_X];
        int y = TEMP_INT2[INDEX_Y];
        v.getLocationInWindow(TEMP_INT2);
        // Leaves v's window position minus ref's; for example, v at (150, 400) and ref at (100,
        // 300) gives (50, 100).
        TEMP_INT2[INDEX_X] -= x;
        TEMP_INT2[INDEX_Y] -= y;
    }
}
