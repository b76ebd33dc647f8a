package me.jaldavan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import me.jaldavan.App;
import me.jaldavan.R;

/**
 * Status bar helpers: translucent and coloured bars, dark or light icons, and room for the bar
 * above a title bar; plus a few small device-state checks the screens use alongside.
 */
public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        return Utils.getStatusBarHeight((context != null ? context : App.appContext).getResources());
    }

    /**
     * Whether the status bar icons can be switched to dark (Android 6.0 and later).
     */
    private static boolean canUseDarkIcons() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True where the icons cannot be made dark, so screens give the bar a dark colour instead.
     */
    public static boolean isColorMode() {
        return !canUseDarkIcons();
    }

    public static boolean isDarkTheme() {
        return isColorMode();
    }

    public static boolean isDarkModeUnsupported() {
        return isColorMode();
    }

    public static boolean isDarkTextUnsupported() {
        return isColorMode();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setColor(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /**
     * Dark icons on a light bar when dark is true, light icons otherwise. The choice is kept on
     * the decor view (tag R.id.light_status_bar) when remember is true, for views that change the
     * bar for a while and put it back.
     */
    public static void setLightStatusBar(Window window, boolean dark, boolean remember) {
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        if (remember) {
            decor.setTag(R.id.light_status_bar, dark);
        }
        if (!canUseDarkIcons()) {
            return;
        }
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setLightStatusBar(Activity activity, boolean dark) {
        if (activity != null) {
            setLightStatusBar(activity.getWindow(), dark, true);
        }
    }

    public static void setDarkMode(Activity activity, boolean dark) {
        setLightStatusBar(activity, dark);
    }

    public static void setDarkStatusBar(Activity activity, boolean dark) {
        setLightStatusBar(activity, dark);
    }

    public static void setStatusBarDarkText(Activity activity, boolean dark) {
        setLightStatusBar(activity, dark);
    }

    /**
     * Lets the layout run under a transparent status bar.
     */
    public static void setTransparent(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setTranslucent(Activity activity) {
        setTransparent(activity);
    }

    public static void setTranslucentStatus(Activity activity) {
        setTransparent(activity);
    }

    /**
     * Adds the status bar height to the view's top padding, and to its height when that is fixed,
     * so its content sits below a transparent status bar.
     */
    public static void applyStatusBarPadding(Activity activity, View view) {
        if (view == null) {
            return;
        }
        int statusBarHeight = getStatusBarHeight(activity);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight;
            view.setLayoutParams(lp);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setStatusBarPadding(Activity activity, View view) {
        applyStatusBarPadding(activity, view);
    }

    public static void fitTitleBar(Activity activity, View view) {
        applyStatusBarPadding(activity, view);
    }

    public static void applyStatusBar(Activity activity, View view) {
        applyStatusBarPadding(activity, view);
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Hides the soft keyboard opened for the view's window.
     */
    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Whether the ringer is silent or on vibrate.
     */
    public static boolean isMuted() {
        AudioManager audioManager = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }
}
