package me.jaldavan.component.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.allaren.image.c.c;
import com.allaren.image.d_2;
import com.allaren.image.e_2;
import com.allaren.image.h_2;
import com.allaren.image.i.ag;
import com.allaren.image.i.g;

import java.io.File;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.app.AppFlags;
import me.jaldavan.component.imageloader.fetcher.ImageFetcher;
import me.jaldavan.component.imageloader.interceptor.ImageInterceptor;
import me.jaldavan.component.imageloader.transform.ChatBubbleTransform;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;

/**
 * Sets up the image library: cache sizes, per-shape display options, download threads, and retry
 * and bridge handling.
 */
public class ImageLoader {

    public static final com.allaren.image.k.a loadingPlaceholder = new com.allaren.image.k.a();
    public static final com.allaren.image.k.e loadingDrawable = new com.allaren.image.k.b(R.drawable.bg_round_loading);
    public static final com.allaren.image.k.d loadingIndicator = new com.allaren.image.k.d(loadingPlaceholder);
    public static final com.allaren.image.c.b instantTransition = new com.allaren.image.c.a();
    public static final com.allaren.image.c.b fadeTransition = new c(250, false);

    public static g createOptions(ImageShape shape) {

        g options = new g();

        options.a(d_2.b(shape));

        return options;
    }

    /**
     * Appends the retry count with "&" or "?", depending on whether the url already has a query
     * string.
     */
    private static String appendRetryCount(String url, int retryCount) {

        if (url.contains("?")) {
            url += "&retryCount=" + retryCount;
        } else {
            url += "?retryCount=" + retryCount;
        }

        return url;
    }

    public static boolean isCached(String url) {
        return getCacheEntry(url) != null;
    }

    // free external storage space, kept between 60 MB and 300 MB
    private int computeDiskCacheSize() {
        long diskSpaceSize = Long.MAX_VALUE;
        if (DensityUtils.isExternalStorageAvailable()) {
            try {
                diskSpaceSize = com.allaren.image.util.f.b(Environment.getExternalStorageDirectory());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        final long actualCacheSize = Math.min(diskSpaceSize, 300 * 1024 * 1024);
        return Math.max((int) actualCacheSize, 60 * 1024 * 1024);
    }

    /**
     * Returns null for a null url or when nothing is cached under that url.
     */
    @Nullable
    public static com.allaren.image.a.c.b getCacheEntry(String url) {
        if (url == null) {
            return null;
        }

        e_2 manager = d_2.a(App.appContext).a();
        return manager.c().b(url);
    }

    /**
     * Registers one options set per ImageShape, which createOptions later looks up by shape.
     */
    public void registerShapes() {

        d_2.a(ImageShape.TOP_ROUND_RECT_BLUR, new g()
                .a(com.allaren.image.h.b.d())
                .a(R.drawable.bg_photo_placeholder)
                .b(R.drawable.bg_photo_placeholder)
                .c(R.drawable.bg_photo_placeholder)
                .a(new com.allaren.image.j.c(DensityUtils.dipToPx(6.0F), DensityUtils.dipToPx(6.0F), 0.0F, 0.0F))
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.TOP_ROUND_RECT, new g()
                .a(R.drawable.bg_photo_placeholder)
                .b(R.drawable.bg_photo_placeholder)
                .c(R.drawable.bg_photo_placeholder)
                .a(new com.allaren.image.j.c(DensityUtils.dipToPx(6.0F), DensityUtils.dipToPx(6.0F), 0.0F, 0.0F))
                .e(true)
                .g(true)
                .a(instantTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.ROUND_RECT, new g()
                .a(loadingPlaceholder)
                .b(loadingPlaceholder)
                .c(loadingPlaceholder)
                .a(new com.allaren.image.j.c(DensityUtils.dipToPx(6.0F)))
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.ROUND_MINI_RECT, new g()
                .a(R.drawable.ic_item_head_bg)
                .b(R.drawable.ic_item_head_bg)
                .c(R.drawable.ic_item_head_bg)
                .a(new com.allaren.image.j.c(DensityUtils.dipToPx(3.0F)))
                .e(true)
                .g(true)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.CIRCLE, new g()
                .a(R.drawable.ic_item_head_bg)
                .b(R.drawable.ic_item_head_bg)
                .c(R.drawable.ic_item_head_bg)
                .a(new com.allaren.image.j.a())
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.CIRCLE_BLUR, new g()
                .a(com.allaren.image.h.b.d())
                .a(R.drawable.ic_item_head_bg)
                .b(R.drawable.ic_item_head_bg)
                .c(R.drawable.ic_item_head_bg)
                .a(new com.allaren.image.j.a())
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.RECT, new g()
                .a(R.drawable.bg_photo_placeholder)
                .b(R.drawable.bg_photo_placeholder)
                .c(R.drawable.bg_photo_placeholder)
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        d_2.a(ImageShape.RECT_BLUR, new g()
                .a(com.allaren.image.h.b.d())
                .a(R.drawable.bg_photo_placeholder)
                .b(R.drawable.bg_photo_placeholder)
                .c(R.drawable.bg_photo_placeholder)
                .e(true)
                .g(true)
                .a(fadeTransition)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
        // The chat bubble shapes use ChatBubbleTransform with the matching side.
        d_2.a(ImageShape.CHAT_LEFT, new g()
                .a(R.drawable.ic_chat_img_bg_left)
                .b(R.drawable.ic_chat_img_bg_left)
                .c(R.drawable.ic_chat_img_bg_left)
                .a(new ChatBubbleTransform(null).setLeft(true))
                .e(true)
                .a(Bitmap.Config.ARGB_8888)
                .d(true)
                .c(true));
        d_2.a(ImageShape.CHAT_RIGHT, new g()
                .a(R.drawable.ic_chat_img_bg_right)
                .b(R.drawable.ic_chat_img_bg_right)
                .c(R.drawable.ic_chat_img_bg_right)
                .a(new ChatBubbleTransform(null).setLeft(false))
                .e(true)
                .d(true)
                .a(Bitmap.Config.ARGB_8888)
                .c(true));
    }

    public void init(Context context) {

        // Release builds turn off the library's log categories.
        if (AppFlags.isRelease()) {
            h_2.BASE.a(false);
            h_2.REQUEST.a(false);
            h_2.LARGE.a(false);
            h_2.TIME.a(false);
            h_2.CACHE.a(false);
        }

        e_2 manager = d_2.a(context).a();

        int diskCacheSize = computeDiskCacheSize();
        manager.a(new com.allaren.image.a.e(context, manager, 3, diskCacheSize));

        com.allaren.image.b.f ratioFilter = new com.allaren.image.b.f() {
            @Override
            public boolean a(int width, int height) {
                // For example, 1000x3500 counts as a long image because it is taller than twice
                // its width and over 3000 px; 100x600 counts because it is more than 5 times
                // taller than wide.
                return (height > width * 2 && height > 3000) || (height > width * 5);
            }

            @Override
            public boolean a(int width, int height, int originWidth, int originHeight) {
                // Returns false when the source is larger than the target in both dimensions;
                // otherwise it is true when the aspect ratios differ by more than a factor of 2.5.
                if (originWidth > width && originHeight > height) {
                    return false;
                }
                float originRatio = (float) originWidth / originHeight;
                float ratio = (float) width / height;
                return Math.max(originRatio, ratio) > Math.min(originRatio, ratio) * 2.5f;
            }

            @Override
            public boolean b(int width, int height) {
                return (width > height * 4 && width > 3000) || (width > height * 8);
            }
        };

        ratioFilter.a(1.5f);

        manager.a(ratioFilter);

        manager.a(new com.allaren.image.f.b() {
            @Override
            public boolean a(Throwable e) {
                return super.a(e) || e instanceof com.allaren.image.util.c;
            }
        });

        // The retry url gets a retryCount query parameter added.
        manager.h().a(1);
        manager.h().a((url, retryCount) -> appendRetryCount(url, retryCount));

        // Example: 8 cores give 4 threads, with a maximum of 6.
        int downloadThreadCount = Math.max(3, Runtime.getRuntime().availableProcessors() / 2);
        ag executor = new ag(downloadThreadCount, downloadThreadCount + 2);
        manager.a(executor);

        //fetcher
        ImageFetcher fetcher = new ImageFetcher(context);
        manager.a(fetcher);

        //interceptor
        ImageInterceptor interceptor = new ImageInterceptor();
        manager.u().a(interceptor);

        manager.a(new com.allaren.image.f.c() {

            @Override
            protected File a(String url, int retryCount) {
                // A temporary file is chosen only on the first attempt and only for bridge urls;
                // retries return null.
                if (retryCount == 0 && StringUtils.isBridgeUrl(url)) {
                    return new File(CacheUtil.getTempDir(App.appContext), CacheUtil.hashKey("bridgeFile:" + url));
                }

                return null;
            }

            @Override
            protected void a(File file, String bridgeUrl) {
                super.a(file, bridgeUrl);
                if (file != null) {
                    Log.i("bridgeTest", String.format("onBridgeFileDownloadSuccess :%s,%s", bridgeUrl, file.getAbsolutePath()));
                    // The bridge file is deleted after the superclass handler runs.
                    file.delete();
                }
            }
        });
    }
}
