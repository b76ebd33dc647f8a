/*
 * Sets up and queries the shared image engine. registerShapes binds one DisplayOptions preset to
 * each ImageShape. createOptions hands out a copy of a registered preset, so it depends on
 * registerShapes having stored that preset first. init applies engine-wide settings to the
 * configuration: log switches, disk cache size, size filter, retry rules, download pool,
 * downloader, interceptor and bridge file handling. getCacheEntry and isCached look up urls in the
 * disk cache.
 */
package me.jaldavan.component.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.allaren.image.Configuration;
import com.allaren.image.ImageEngine;
import com.allaren.image.LogType;
import com.allaren.image.cache.disk.DiskCache;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.decode.SizeFilter;
import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.display.FadeInImageDisplayer;
import com.allaren.image.display.ImageDisplayer;
import com.allaren.image.download.BridgeHandler;
import com.allaren.image.download.DownloadExecutor;
import com.allaren.image.download.ErrorTracker;
import com.allaren.image.process.BlurProcessor;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.shaper.CircleImageShaper;
import com.allaren.image.shaper.RoundRectImageShaper;
import com.allaren.image.state.ColorStateImage;
import com.allaren.image.state.DrawableStateImage;
import com.allaren.image.state.OldStateImage;
import com.allaren.image.state.StateImage;
import com.allaren.image.util.DecodeException;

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

public class ImageLoader {

    /**
     * loadingIndicator is built from loadingPlaceholder, so the placeholder must be declared above
     * it; static fields initialize in textual order, and a field declared below would still be
     * null here.
     */
    public static final StateImage loadingPlaceholder = new ColorStateImage(0xFFEEEEEE);
    public static final StateImage loadingDrawable = new DrawableStateImage(R.drawable.bg_round_loading);
    public static final StateImage loadingIndicator = new OldStateImage(loadingPlaceholder);
    /**
     * Six of the ten presets use fadeTransition and only TOP_ROUND_RECT uses instantTransition.
     * ROUND_MINI_RECT and the two chat presets set no displayer.
     */
    public static final ImageDisplayer instantTransition = new DefaultImageDisplayer();
    public static final ImageDisplayer fadeTransition = new FadeInImageDisplayer(250, false);

    /**
     * Copies the registered preset into a new object, so a caller can change the result without
     * altering the preset every other request shares.
     */
    public static DisplayOptions createOptions(ImageShape shape) {

        DisplayOptions options = new DisplayOptions();

        options.copyFrom(ImageEngine.getOptions(shape));

        return options;
    }

    /**
     * The separator depends on whether the url already has a query. For example, a.jpg with count
     * 1 becomes a.jpg?retryCount=1, and a.jpg?w=100 becomes a.jpg?w=100&retryCount=1. init
     * installs this as the retry url rewriter.
     */
    private static String appendRetryCount(String url, int retryCount) {

        if (url.contains("?")) {
            url += "&retryCount=" + retryCount;
        } else {
            url += "?retryCount=" + retryCount;
        }

        return url;
    }

    /**
     * A null url counts as not cached, because getCacheEntry returns null for it.
     */
    public static boolean isCached(String url) {
        return getCacheEntry(url) != null;
    }

    // free external storage space, kept between 60 MB and 300 MB
    private int computeDiskCacheSize() {
        // Long.MAX_VALUE stands for unknown space, so when storage is unavailable or the query
        // throws, the cap gives 300 MB. Examples: 40 MB usable becomes min 40 MB and is then
        // raised to 60 MB; 2 GB usable is capped at 300 MB. The int cast cannot overflow because
        // of that cap.
        long diskSpaceSize = Long.MAX_VALUE;
        if (DensityUtils.isExternalStorageAvailable()) {
            try {
                diskSpaceSize = Environment.getExternalStorageDirectory().getUsableSpace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        final long actualCacheSize = Math.min(diskSpaceSize, 300 * 1024 * 1024);
        return Math.max((int) actualCacheSize, 60 * 1024 * 1024);
    }

    /**
     * Uses the application context, so no caller context is needed. Returns null for a null url or
     * when the disk cache holds nothing under that exact string. ImageRequest.resolveUrl uses this
     * to check whether the full-size url is already stored.
     */
    @Nullable
    public static DiskCacheEntry getCacheEntry(String url) {
        if (url == null) {
            return null;
        }

        Configuration manager = ImageEngine.with(App.appContext).getConfiguration();
        return manager.getDiskCache().get(url);
    }

    /**
     * Registers exactly one preset for each of the ten ImageShape constants. All ten correct
     * orientation, decode as ARGB_8888 and prefer quality over speed. They differ in placeholder,
     * shaper, blur processor and displayer. The two chat presets turn on thumbnail mode and are
     * the only ones that do not ask for processed images to be cached on disk.
     */
    public void registerShapes() {

        // The four-argument RoundRectImageShaper gets 6 dp for its first two values and 0 for the
        // last two, so only some corners are rounded. The blur preset is otherwise TOP_ROUND_RECT
        // plus the blur processor and a fade-in.
        ImageEngine.registerOptions(ImageShape.TOP_ROUND_RECT_BLUR, new DisplayOptions()
                .setImageProcessor(BlurProcessor.getInstance())
                .setLoadingImage(R.drawable.bg_photo_placeholder)
                .setErrorImage(R.drawable.bg_photo_placeholder)
                .setPauseDownloadImage(R.drawable.bg_photo_placeholder)
                .setImageShaper(new RoundRectImageShaper(DensityUtils.dipToPx(6.0F), DensityUtils.dipToPx(6.0F), 0.0F, 0.0F))
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.TOP_ROUND_RECT, new DisplayOptions()
                .setLoadingImage(R.drawable.bg_photo_placeholder)
                .setErrorImage(R.drawable.bg_photo_placeholder)
                .setPauseDownloadImage(R.drawable.bg_photo_placeholder)
                .setImageShaper(new RoundRectImageShaper(DensityUtils.dipToPx(6.0F), DensityUtils.dipToPx(6.0F), 0.0F, 0.0F))
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(instantTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        // Uses the flat color state image as its placeholder instead of a drawable resource, with
        // a single 6 dp radius.
        ImageEngine.registerOptions(ImageShape.ROUND_RECT, new DisplayOptions()
                .setLoadingImage(loadingPlaceholder)
                .setErrorImage(loadingPlaceholder)
                .setPauseDownloadImage(loadingPlaceholder)
                .setImageShaper(new RoundRectImageShaper(DensityUtils.dipToPx(6.0F)))
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.ROUND_MINI_RECT, new DisplayOptions()
                .setLoadingImage(R.drawable.ic_item_head_bg)
                .setErrorImage(R.drawable.ic_item_head_bg)
                .setPauseDownloadImage(R.drawable.ic_item_head_bg)
                .setImageShaper(new RoundRectImageShaper(DensityUtils.dipToPx(3.0F)))
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.CIRCLE, new DisplayOptions()
                .setLoadingImage(R.drawable.ic_item_head_bg)
                .setErrorImage(R.drawable.ic_item_head_bg)
                .setPauseDownloadImage(R.drawable.ic_item_head_bg)
                .setImageShaper(new CircleImageShaper())
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.CIRCLE_BLUR, new DisplayOptions()
                .setImageProcessor(BlurProcessor.getInstance())
                .setLoadingImage(R.drawable.ic_item_head_bg)
                .setErrorImage(R.drawable.ic_item_head_bg)
                .setPauseDownloadImage(R.drawable.ic_item_head_bg)
                .setImageShaper(new CircleImageShaper())
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.RECT, new DisplayOptions()
                .setLoadingImage(R.drawable.bg_photo_placeholder)
                .setErrorImage(R.drawable.bg_photo_placeholder)
                .setPauseDownloadImage(R.drawable.bg_photo_placeholder)
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.RECT_BLUR, new DisplayOptions()
                .setImageProcessor(BlurProcessor.getInstance())
                .setLoadingImage(R.drawable.bg_photo_placeholder)
                .setErrorImage(R.drawable.bg_photo_placeholder)
                .setPauseDownloadImage(R.drawable.bg_photo_placeholder)
                .setCorrectOrientation(true)
                .setCacheProcessedImageInDisk(true)
                .setImageDisplayer(fadeTransition)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
        // The two chat presets differ only in their placeholder drawable and in the side passed to
        // setLeft on the bubble shaper.
        ImageEngine.registerOptions(ImageShape.CHAT_LEFT, new DisplayOptions()
                .setLoadingImage(R.drawable.ic_chat_img_bg_left)
                .setErrorImage(R.drawable.ic_chat_img_bg_left)
                .setPauseDownloadImage(R.drawable.ic_chat_img_bg_left)
                .setImageShaper(new ChatBubbleTransform().setLeft(true))
                .setCorrectOrientation(true)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setThumbnailMode(true)
                .setInPreferQualityOverSpeed(true));
        ImageEngine.registerOptions(ImageShape.CHAT_RIGHT, new DisplayOptions()
                .setLoadingImage(R.drawable.ic_chat_img_bg_right)
                .setErrorImage(R.drawable.ic_chat_img_bg_right)
                .setPauseDownloadImage(R.drawable.ic_chat_img_bg_right)
                .setImageShaper(new ChatBubbleTransform().setLeft(false))
                .setCorrectOrientation(true)
                .setThumbnailMode(true)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setInPreferQualityOverSpeed(true));
    }

    /**
     * Every setting is applied to the configuration obtained for the given context, one setter
     * after another.
     */
    public void init(Context context) {

        // Engine logging for all five types is switched off unless AppFlags.isFlagOne() returns
        // true.
        if (!AppFlags.isFlagOne()) {
            LogType.BASE.setEnabled(false);
            LogType.REQUEST.setEnabled(false);
            LogType.LARGE.setEnabled(false);
            LogType.TIME.setEnabled(false);
            LogType.CACHE.setEnabled(false);
        }

        Configuration manager = ImageEngine.with(context).getConfiguration();

        int diskCacheSize = computeDiskCacheSize();
        manager.setDiskCache(new DiskCache(context, 3, diskCacheSize));

        // A tall image is long when it exceeds twice the width and 3000 px, or when it exceeds
        // five times the width. For example, 1000x3500 is long, 500x2600 is long, and 1000x2500 is
        // not.
        SizeFilter ratioFilter = new SizeFilter() {
            @Override
            public boolean isLongImage(int width, int height) {
                return (height > width * 2 && height > 3000) || (height > width * 5);
            }

            @Override
            public boolean shouldSkipResize(int width, int height, int originWidth, int originHeight) {
                // When the original is larger than the target in both dimensions, the resize
                // always goes ahead. Otherwise it is skipped only when the two aspect ratios
                // differ by more than 2.5 times. Example: target 400x400 (ratio 1) and original
                // 300x1000 (ratio 0.3); 1 > 0.3 * 2.5 = 0.75, so the resize is skipped.
                if (originWidth > width && originHeight > height) {
                    return false;
                }
                float originRatio = (float) originWidth / originHeight;
                float ratio = (float) width / height;
                return Math.max(originRatio, ratio) > Math.min(originRatio, ratio) * 2.5f;
            }

            @Override
            public boolean isWideImage(int width, int height) {
                // Mirrors isLongImage with factors 4 and 8. For example, 2500x300 is not over 3000
                // px but is over 8 * 300, so it counts as wide.
                return (width > height * 4 && width > 3000) || (width > height * 8);
            }
        };

        ratioFilter.setMaxSizeFactor(1.5f);

        manager.setSizeFilter(ratioFilter);

        // Retries whatever the base tracker would retry, plus any DecodeException. The count is
        // bounded by setMaxRetries(1) below.
        manager.setErrorTracker(new ErrorTracker() {
            @Override
            public boolean shouldRetry(Throwable e) {
                return super.shouldRetry(e) || e instanceof DecodeException;
            }
        });

        manager.setMaxRetries(1);
        manager.setRetryUrlRewriter((url, retryCount) -> appendRetryCount(url, retryCount));

        // Half the cores, with a floor of 3: 8 cores give 4 and 4 cores give 3. The second
        // executor argument is always two more, for example 4 and 6.
        int downloadThreadCount = Math.max(3, Runtime.getRuntime().availableProcessors() / 2);
        DownloadExecutor executor = new DownloadExecutor(downloadThreadCount, downloadThreadCount + 2);
        manager.setExecutor(executor);

        //fetcher
        ImageFetcher fetcher = new ImageFetcher(context);
        manager.setDownloader(fetcher);

        //interceptor
        ImageInterceptor interceptor = new ImageInterceptor();
        manager.addInterceptor(interceptor);

        manager.setBridgeHandler(new BridgeHandler() {

            @Override
            protected File getBridgeFile(String url, int retryCount) {
                // A bridge file is offered only on the first attempt and only for urls that
                // StringUtils.isBridgeUrl accepts. It lives in the temp dir, named by hashing the
                // url with a bridgeFile: prefix. Retries and other urls get null, meaning no
                // bridge file.
                if (retryCount == 0 && StringUtils.isBridgeUrl(url)) {
                    return new File(CacheUtil.getTempDir(App.appContext), CacheUtil.hashKey("bridgeFile:" + url));
                }

                return null;
            }

            @Override
            protected void onBridgeFileDownloaded(File file, String bridgeUrl) {
                // The base handling runs first; afterwards the downloaded file is logged and
                // deleted so it does not stay in the temp dir.
                super.onBridgeFileDownloaded(file, bridgeUrl);
                if (file != null) {
                    Log.i("bridgeTest", String.format("onBridgeFileDownloadSuccess :%s,%s", bridgeUrl, file.getAbsolutePath()));
                    file.delete();
                }
            }
        });
    }
}
