package me.jaldavan.component.imageloader.interceptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.allaren.image.request.RequestInterceptor;

/**
 * Serves video files to the image engine as their first frame: a path wrapped by toVideoUri is
 * shown as that video's thumbnail.
 */
public class ImageInterceptor implements RequestInterceptor {

    private static final String VIDEO_SCHEME = "video://";

    public static String toVideoUri(String path) {
        return VIDEO_SCHEME + path;
    }

    @Override
    public Bitmap intercept(Context context, String uri) {
        if (uri == null || !uri.startsWith(VIDEO_SCHEME)) {
            return null;
        }
        return ThumbnailUtils.createVideoThumbnail(uri.substring(VIDEO_SCHEME.length()), MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
