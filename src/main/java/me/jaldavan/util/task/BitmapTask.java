/*
 * Background task that decodes a bitmap from a url at a requested size. A missing dimension
 * defaults to the screen's. The result is null when the url is empty or decoding fails.
 */
package me.jaldavan.util.task;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.task.core.BaseTask;

public class BitmapTask extends BaseTask<BitmapTask.BitmapParams, Bitmap> {
    private static boolean sInitialized;

    public BitmapTask(@NonNull String tag, @NonNull BitmapParams bitmapParams) {
        super(tag, bitmapParams);
    }

    @Override
    protected Bitmap doInBackground2(BitmapParams params) {
        // A null or empty url returns null without reporting a failure.
        if (TextUtils.isEmpty(params.url)) return null;

        try {
            // Note the argument order: height comes before width.
            return BitmapUtils.decodeBitmap(params.url, params.height, params.width);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorLogger.reportException(e);
            notifyFailure(e);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return null;
    }

    public static class BitmapParams {
        private String url;
        private int width;
        private int height;

        public BitmapParams(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;

            // Zero or negative sizes fall back to the screen defaults. For example,
            // BitmapParams(url, 0, 300) keeps height 300 and takes the screen width.
            if (height <= 0) {
                this.height = ViewUtils.getScreenHeightDefault();
            }
            if (width <= 0) {
                this.width = ViewUtils.getScreenWidthDefault();
            }
        }
    }
}
