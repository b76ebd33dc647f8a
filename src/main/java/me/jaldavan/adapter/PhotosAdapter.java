package me.jaldavan.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ZoomImageView;

/**
 * Pager adapter that shows one image per page, optionally zoomable and long-press savable. Views
 * are recycled by the base class, so every bind must reset all per-page state it sets.
 */
public class PhotosAdapter extends RecyclerPageAdapter {

    private Context             context;
    private ArrayList<String> imgs;
    private ImageLoader         imageLoader;
    private boolean             isSupportZoom = false;       // 是否支持缩放
    private boolean             isSupportSave = false;       // 是否支持保存图片
    private String              blurImgUrl;                  // 单图片模糊图的值

    public PhotosAdapter(Context context, ViewPager viewPager, ArrayList<String> imgs, ImageLoader imageLoader) {
        super(viewPager);
        this.context = context;
        this.imgs = imgs;
        this.imageLoader = imageLoader;
        // A null loader is replaced with a new one, so imageLoader is never null after
        // construction.
        if (this.imageLoader == null) {
            this.imageLoader = new ImageLoader(context);
        }
    }

    /** 设置是否支持保存图片 */
    public void setSupportSave(boolean isSupportSave) {
        this.isSupportSave = isSupportSave;
    }

    /** 设置是否支持缩放 */
    public void setSupportZoom(boolean isSupportZoom) {
        this.isSupportZoom = isSupportZoom;
    }

    /** 设置单图片模糊图的值 */
    public void setBlurImgUrl(String blurImgUrl) {
        this.blurImgUrl = blurImgUrl;
    }

    protected View onCreateView(ViewGroup container, int position) {
        ImageView imageView;
        if (isSupportZoom) {
            imageView = new ZoomImageView(context);
        } else {
            imageView = new ImageView(context);
        }
        // Pages are square at screen width, whatever the image's own aspect ratio.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getScreenWidth(), ViewUtils.getScreenWidth()));
        return imageView;
    }

    /**
     * Runs both from instantiateItem and again from page selection, so it must be safe to call
     * twice on the same view.
     */
    protected synchronized void onBindView(View v, final int position) {
        // Positions past the list end are ignored, so a shrunken list leaves the view showing what
        // it last held.
        if (position < imgs.size()) {
            ImageView imageView = (ImageView) v;
            String img = imgs.get(position);
            // The blur check compares the raw entry before it is rewritten to a sized download
            // URL, so blurImgUrl must hold the unconverted value.
            boolean needBlur = img.equals(blurImgUrl);
            img = StringUtils.getDownloadImageUrl(img, 900);
            final String url = img;
            // The tag holds the URL this view now wants, so a load finishing for a recycled view
            // can be told apart.
            imageView.setTag(url);
            Type type = needBlur? Type.NORMAL_BLUR : Type.NORMAL;
            Bitmap bm = imageLoader.getBitmapFromMemory(type, url);
            if (bm == null) {
                imageView.setImageResource(R.drawable.default_portrait);
                imageLoader.loadImage(url, imageView, type);
            } else {
                imageView.setImageBitmap(bm);
            }
            // The listener is only set, never cleared, so a recycled view keeps an earlier page's
            // listener when saving is later turned off.
            if (isSupportSave) {
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ViewUtils.savePhoto((Activity)context, url);
                        return false;
                    }
                });
            }
        }
    }

    @Override
    protected synchronized void onUnBindView(View v, int position) {
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(R.drawable.default_portrait);
    }

    @Override
    protected void onViewHide(View v, int position) {
        ImageView imageView = (ImageView) v;
        // The cast holds only because views were created as ZoomImageView while zoom was on;
        // toggling zoom after views exist breaks it.
        if (isSupportZoom) {
            ((ZoomImageView)imageView).restore(100);
        }
    }

    public int getCount() {
        return imgs == null? 0 : imgs.size();
    }
}
