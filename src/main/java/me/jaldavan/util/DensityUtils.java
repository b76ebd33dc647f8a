/*
 * Converts dp and sp to pixels with display metrics from the context stored by init, falling back
 * to App.appContext and then to the system resources, so conversions work before init runs. Colour
 * helpers clamp their factor and change the packed ARGB int directly. The image-size helpers build
 * a pixel bounding box and pass it to scaleToFit. Screen, version and device queries mostly
 * forward to Utils, and the list helpers turn a possibly null list or single item into a new
 * ArrayList. Many public methods are aliases of one implementation, so changing that
 * implementation changes every alias.
 */
package me.jaldavan.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.model.bean.community.PostLabelBean;

/**
 * Screen-density conversions, colour alpha and blending, screen and storage state, image display
 * sizes, and small list helpers.
 */
public class DensityUtils {

    /**
     * Application context kept by init; while it is null, ctx() falls back to App.appContext.
     */
    private static Context context;

    /**
     * A null argument is ignored, so it never clears a context already stored; a later non-null
     * call replaces it.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    /**
     * Can still return null when neither source is set; metrics() checks for that before using it.
     */
    private static Context ctx() {
        return context != null ? context : App.appContext;
    }

    /**
     * Resources.getSystem() is the last resort, used when no context is available at all.
     */
    private static DisplayMetrics metrics() {
        return ctx() != null ? ctx().getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    // ---- dp / sp / px ----

    public static float getDisplayDensity(Context context) {
        // A non-null context supplies its own metrics, so a context with its own configuration
        // gives its own density.
        return (context != null ? context.getResources().getDisplayMetrics() : metrics()).density;
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dp2px(float dp) {
        // Rounds to the nearest pixel: at density 2.75, 1dp is 2.75 and becomes 3 px, while 0.5dp
        // is 1.375 and becomes 1 px.
        return Math.round(dp * metrics().density);
    }

    public static int dp2px(int dp) {
        return dp2px((float) dp);
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * getDisplayDensity(context));
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int dpToPx(int dp) {
        return dp2px((float) dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dp(float dp) {
        return dp2px(dp);
    }

    public static int dp(int dp) {
        return dp2px((float) dp);
    }

    public static int dp(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dipToPx(float dp) {
        return dp2px(dp);
    }

    public static int dpToPixels(float dp) {
        return dp2px(dp);
    }

    public static int dpToPxNoContext(int dp) {
        // Always reads the system resources and skips init and App.appContext, so its result can
        // differ from dp2px when the app's resources report another density.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int sp2px(float sp) {
        // scaledDensity includes the user's font scale: at density 2 with font scale 1.3, 14sp
        // gives 14 × 2.6 = 36.4, which rounds to 36 px.
        return Math.round(sp * metrics().scaledDensity);
    }

    public static int spToPx(Context context, float sp) {
        DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics() : metrics();
        return Math.round(sp * dm.scaledDensity);
    }

    public static int pxToSp(float px) {
        // Inverse of sp2px. Because both directions round, a round trip can drift: 37 px at 2.6
        // gives 14.23, which rounds to 14 sp.
        return Math.round(px / metrics().scaledDensity);
    }

    /**
     * The emoji size for a text size: the text size in whole pixels.
     */
    public static int scale(Context context, float textSize) {
        return Math.round(textSize);
    }

    // ---- colours ----

    /**
     * The colour with its alpha multiplied by factor (0..1).
     */
    public static int applyAlpha(int color, float factor) {
        // Clamping keeps the new alpha within 0..255 whatever factor is passed.
        float f = Math.max(0f, Math.min(1f, factor));
        // Example: alpha 204 with factor 0.5 gives 102.
        int alpha = Math.round(Color.alpha(color) * f);
        // Keeps the RGB bits and puts the new alpha in the top byte; alpha is at most 255, so the
        // shift fits the int.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static int adjustAlpha(int color, float factor) {
        return applyAlpha(color, factor);
    }

    /**
     * The colour with its alpha replaced by alpha (0..255).
     */
    public static int adjustAlpha(int color, int alpha) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        int a = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public static int withAlpha(int color, float factor) {
        return applyAlpha(color, factor);
    }

    public static int blendColor(int color, float factor) {
        return applyAlpha(color, factor);
    }

    /**
     * The colour fraction of the way from startColor to endColor, channel by channel.
     */
    public static int evaluateColor(float fraction, int startColor, int endColor) {
        // The fraction is clamped, and each channel is cast to int, which truncates rather than
        // rounds: red going from 0 to 255 at fraction 0.5 gives 127.
        float f = Math.max(0f, Math.min(1f, fraction));
        int a = (int) (Color.alpha(startColor) + (Color.alpha(endColor) - Color.alpha(startColor)) * f);
        int r = (int) (Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * f);
        int g = (int) (Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * f);
        int b = (int) (Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * f);
        return Color.argb(a, r, g, b);
    }

    public static int blendColor(float fraction, int startColor, int endColor) {
        return evaluateColor(fraction, startColor, endColor);
    }

    // ---- numbers and geometry ----

    /**
     * Maps value linearly from [fromLow, fromHigh] onto [toLow, toHigh], without clamping.
     */
    public static double mapRange(double value, double fromLow, double fromHigh, double toLow, double toHigh) {
        // An empty source range would divide by zero, so every value then maps to toLow.
        if (fromHigh == fromLow) {
            return toLow;
        }
        // Values outside the source range extrapolate: 15 mapped from [0, 10] onto [0, 100] gives
        // 150.
        return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A random point inside the rect.
     */
    public static PointF pointInRect(RectF rect) {
        // Math.random is in [0, 1), so x runs from left up to but not including right; a rect of
        // zero size gives its top-left corner.
        float x = rect.left + (float) (Math.random() * rect.width());
        float y = rect.top + (float) (Math.random() * rect.height());
        return new PointF(x, y);
    }

    /**
     * The angle in degrees of the line from (x1, y1) to (x2, y2), measured from the x axis.
     */
    public static float getAngle(float x1, float y1, float x2, float y2) {
        // atan2 gives -180..180 degrees. On screen y grows downward, so (0, 0) to (0, 10) gives
        // 90.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * A rect of the source size scaled to fit inside maxWidth x maxHeight, keeping its aspect
     * ratio; the source size when it already fits, the whole box when the size is unknown.
     */
    public static Rect scaleToFit(int maxWidth, int maxHeight, int srcHeight, int srcWidth) {
        // The height parameter comes before the width. A zero or negative source side returns the
        // whole box.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new Rect(0, 0, maxWidth, maxHeight);
        }
        // The scale is capped at 1, so small images are never enlarged. For a 300×480 box and a
        // 600×400 source, min(0.5, 1.2) = 0.5, which gives 300×200.
        float scale = Math.min(1f, Math.min((float) maxWidth / srcWidth, (float) maxHeight / srcHeight));
        // Each side is at least 1 px, so a very thin image does not shrink to an empty rect.
        return new Rect(0, 0, Math.max(1, Math.round(srcWidth * scale)), Math.max(1, Math.round(srcHeight * scale)));
    }

    /**
     * Display size of a chat image: fitted into 150dp x 240dp.
     */
    public static Rect getDisplayRect(int width, int height) {
        // Passes height before width to match scaleToFit's order; at density 2 the box is 300×480
        // px.
        return scaleToFit(dp2px(150f), dp2px(240f), height, width);
    }

    public static Rect getFixedSizeRect(int width, int height) {
        return getDisplayRect(width, height);
    }

    /**
     * Display size of a single post image: fitted into a square of two thirds of the screen
     * width.
     */
    public static Rect calculateFitRect(int width, int height) {
        // Integer arithmetic: a 1080 px wide screen gives a 720 px square.
        int box = metrics().widthPixels * 2 / 3;
        return scaleToFit(box, box, height, width);
    }

    public static Rect getRect(int width, int height) {
        return calculateFitRect(width, height);
    }

    public static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current date and time, so today's day of month cannot push the month
        // forward when the fields are set.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        // month is 1-based here and is turned into Calendar's 0-based value; year 2024, month 2
        // gives 29.
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    // ---- screen, system, storage ----

    public static int getStatusBarHeight(Context context) {
        return Utils.getStatusBarHeight((context != null ? context : ctx()).getResources());
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = (context != null ? context : ctx()).getResources();
        // Looks up the platform dimension by name; when it does not exist, the id is 0 and the
        // method returns 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean hasNavigationBar() {
        Resources res = ctx().getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // The platform config flag decides when it exists; otherwise a missing permanent menu key
        // is taken to mean an on-screen bar.
        if (id > 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(ctx()).hasPermanentMenuKey();
    }

    public static boolean isTranslucentStatusBar() {
        // Depends only on the API level (4.4 and later); it does not look at any window's flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isScreenOn() {
        return Utils.isScreenOn();
    }

    public static boolean isScreenLocked() {
        return Utils.isScreenLocked();
    }

    public static String getVersionName(Context context) {
        return Utils.getLocalAppVersion(context);
    }

    public static int getVersionCode(Context context) {
        return Utils.getLocalAppVersionInt(context);
    }

    public static String getImei(Context context) {
        return Utils.getDeviceId(context);
    }

    /**
     * The application context of the given context, or the app's when it is null.
     */
    public static Context getAppContext(Context context) {
        if (context == null) {
            return ctx();
        }
        // When getApplicationContext returns null, the given context itself is returned.
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static Context resolveContext(Context context) {
        return getAppContext(context);
    }

    /**
     * A cache-key suffix that differs per screen density.
     */
    public static String getCacheSuffix(Context context) {
        // Gives for example "_480" on a 480 dpi screen, so cached entries made at one density are
        // not reused at another.
        return "_" + (context != null ? context.getResources().getDisplayMetrics() : metrics()).densityDpi;
    }

    public static boolean hasExternalStorage() {
        // Only a read-write mount counts; a read-only or missing card gives false, and both
        // aliases below give the same answer.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageAvailable() {
        return hasExternalStorage();
    }

    public static boolean isStorageWritable() {
        return hasExternalStorage();
    }

    // ---- lists ----

    public static int getSize(List<?> list) {
        // null counts as an empty list.
        return list == null ? 0 : list.size();
    }

    public static int size(List<?> list) {
        return getSize(list);
    }

    public static int sizeOf(List<?> list) {
        return getSize(list);
    }

    /**
     * A new ArrayList with the list's elements; empty for null.
     */
    public static <T> ArrayList<T> toArrayList(List<T> list) {
        // Always a new list, so adding to or removing from the result leaves the input unchanged;
        // the elements themselves are shared.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    public static ArrayList<PostLabelBean> toArrayList(PostLabelBean label) {
        ArrayList<PostLabelBean> list = new ArrayList<>();
        // A null label gives an empty list, not a list holding null.
        if (label != null) {
            list.add(label);
        }
        return list;
    }

    public static <T> ArrayList<T> copyList(List<T> list) {
        return toArrayList(list);
    }

    public static <T> ArrayList<T> toSerializableList(List<T> list) {
        return toArrayList(list);
    }

    public static ArrayList<String> toDisplayList(List<String> list) {
        return toArrayList(list);
    }

    public static ArrayList<String> toStringArray(List<String> list) {
        return toArrayList(list);
    }

    public static ArrayList<PictureMedia> toMediaList(List<PictureMedia> medias) {
        return toArrayList(medias);
    }

    public static ArrayList<PictureMedia> toMediaList(PictureMedia media) {
        ArrayList<PictureMedia> list = new ArrayList<>();
        // A null media item gives an empty list, not a list holding null.
        if (media != null) {
            list.add(media);
        }
        return list;
    }
}
