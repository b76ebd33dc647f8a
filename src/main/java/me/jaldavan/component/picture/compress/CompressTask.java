package me.jaldavan.component.picture.compress;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.task.core.BaseTask;

public class CompressTask extends BaseTask<CompressTask.CompressOptions, List<PictureMedia>> {
    private static boolean sCompressing = false;

    public CompressTask(@NonNull String tag, @NonNull CompressOptions compressOptions) {
        super(tag, compressOptions);
    }


    @Override
    protected List<PictureMedia> doInBackground2(CompressOptions data) {
        List<PictureMedia> medias = data.medias;
        int len = medias.size();
        for (int i = 0; i < len; i++) {
            PictureMedia media = medias.get(i);
            // Items that already have a compress path are skipped but still counted in progress.
            if (FileUtils.isEmptyPath(media.getCompressPath())) {
                // The average side goes into the cache file name, e.g. 1080 and 1920 give 1500, so
                // different sizes cache separately.
                int avg = (data.width + data.height) / 2;
                String out = CacheUtil.getCachePath(App.appContext, media.getPath(), "_compress_" + avg + ".jpg");
                try {
                    File file = new File(media.getPath());
                    // copyOriginal 为 true 时直接复制原文件
                    boolean copyOriginal;
                    if (data.skipGif && GifUtils.isGifFile(file)) {
                        copyOriginal = true;
                    } else if (data.mode == 1) {
                        copyOriginal = !BitmapUtils.compressToFile(file, out, avg, data.quality);
                    } else {
                        if (data.width > 0 && data.height > 0) {
                            copyOriginal = FileUtils.isEmptyFile(ImageCompressor.compress(file, out, data.height, data.width));
                        } else {
                            copyOriginal = FileUtils.isEmptyFile(ImageCompressor.compress(file, out));
                        }
                    }
                    if (copyOriginal) {
                        FileUtils.copyFile(file, new File(out));
                    }
                    // If an exception is thrown first, the compress path stays empty.
                    media.setCompressPath(out);
                } catch (Exception ex) {
                    ErrorLogger.postException(ex);
                    ex.printStackTrace();
                }
            }
            // Reports total count and current index.
            publishProgress(len, i);
        }
        return medias;
    }

    public static class CompressOptions {
        private final int quality;
        private int mode = 1;
        private int width;
        private int height;
        private List<PictureMedia> medias;
        //跳过gif动图

        private boolean skipGif = true;

        public CompressOptions(@NonNull List<PictureMedia> medias, int width, int height, int mode) {
            // Defaults to skipping gifs and quality 80.
            this(medias, width, height, mode, true, 80);
        }

        public CompressOptions(@NonNull List<PictureMedia> medias, int width, int height, int mode, boolean skipGif, int quality) {
            super();
            this.medias = medias;
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.skipGif = skipGif;
            this.quality = quality;
            // Mode 1 needs both sides since their average sets the size; non-positive values are
            // taken from the screen size.
            if (mode == 1 && height <= 0) {
                this.height = ViewUtils.getScreenWidthDefault();
            }
            if (mode == 1 && width <= 0) {
                this.width = ViewUtils.getScreenHeightDefault();
            }
        }

    }
}
