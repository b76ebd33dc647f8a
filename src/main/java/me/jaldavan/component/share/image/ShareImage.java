/*
 * Wraps one share image behind an ImageSource chosen by the runtime type given to createSource, so
 * handlers can ask for the same picture as a name, a file or a decoded bitmap. The public
 * constructors pass either a drawable resource id (boxed to Integer) or a File. The sources are
 * inner classes that read the outer name field. The two sources that hold only pixels write a file
 * lazily the first time getFile is called.
 */
package me.jaldavan.component.share.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;

import java.io.File;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.helper.ErrorLogger;

/**
 * 分享图片资源对象
 */
public class ShareImage {

    // 图片名称
    private String name;
    // 图片来源
    private ImageSource source = null;

    public ShareImage(Context context, @DrawableRes int resourceId, String name) {
        this.name = name;
        createSource(context, resourceId);
    }

    public ShareImage(Context context, File file, String name) {
        this.name = name;
        createSource(context, file);
    }

    /**
     * Dispatches on the runtime class of resource: File, String and Integer each get their own
     * source, and anything else is treated as a Bitmap.
     */
    private void createSource(Context context, Object resource) {
        if (resource instanceof File) {
            source = new FileImageSource((File) resource);
        } else if (resource instanceof String) {
            source = new UrlImageSource((String) resource);
        } else if (resource instanceof Integer) {
            source = new ResourceImageSource(context, ((Integer) resource));
        } else {
            if (!(resource instanceof Bitmap)) {
                ErrorLogger.reportMessage("Don't support type");
            }
            source = new BitmapImageSource((Bitmap) resource);
        }
    }

    /**
     * For a url source this returns the url; for the other sources it returns the constructor's
     * name. The QQ and WeChat handlers fall back to this value as an image url.
     */
    public String getName() {
        return source.getName();
    }

    public File getFile() {
        return source.getFile();
    }

    public Bitmap getBitmap() {
        return source.getBitmap();
    }

    /**
     * 图片来源
     */
    interface ImageSource {
        String getName();

        File getFile();

        Bitmap getBitmap();
    }

    /**
     * 网络图片资源
     */
    public class UrlImageSource implements ImageSource {

        String url;

        public UrlImageSource(String url) {
            this.url = url;
        }

        @Override
        public String getName() {
            return url;
        }

        @Override
        public File getFile() {
            return null;
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }
    }

    /**
     * 本地文件资源
     */
    public class FileImageSource implements ImageSource {
        private final File file;

        public FileImageSource(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Bitmap getBitmap() {
            // Decodes from disk on every call, passing 768 and 1024 to BitmapUtils.decodeFile;
            // getFile returns the file itself unchanged.
            return BitmapUtils.decodeFile(file.getAbsolutePath(), 768, 1024);
        }
    }

    /**
     * 本地Bitmap对象
     */
    class BitmapImageSource implements ImageSource {

        private Bitmap bitmap;
        private File cachedFile;

        public BitmapImageSource(final Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            // Reuses the file written earlier unless FileUtils.isEmptyFile reports it empty;
            // otherwise it saves the bitmap again and caches the new file.
            if (!FileUtils.isEmptyFile(cachedFile)) {
                return cachedFile;
            }
            cachedFile = BitmapUtils.saveToFile(bitmap, 2048f);
            return cachedFile;
        }

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

    }

    /**
     * 资源图片
     */
    class ResourceImageSource implements ImageSource {

        private Context context;
        private int resId = 0;
        private File cachedFile;

        public ResourceImageSource(Context context, int resId) {
            this.context = context;
            this.resId = resId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            // Uses the same caching as the bitmap source, but decodes the resource only when a new
            // file has to be written.
            if (!FileUtils.isEmptyFile(cachedFile)) {
                return cachedFile;
            }
            cachedFile = BitmapUtils.saveToFile(getBitmap(), 2048f);
            return cachedFile;
        }

        @Override
        public Bitmap getBitmap() {
            // Decodes the raw resource stream afresh on each call with ARGB_8888 pixels; nothing
            // is cached, so every call decodes again.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
        }
    }

}
