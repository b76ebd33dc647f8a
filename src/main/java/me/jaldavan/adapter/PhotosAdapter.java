/*
 * Shows a list of image addresses as square, screen-wide pages of a ViewPager whose view reuse is
 * handled by the base class. createItemView builds each page's image view and, when zoom is on,
 * hands the zoomer's taps and long presses back to the view. bindItemView loads the picture,
 * blurring the one entry equal to blurImgUrl. setPrimaryItem puts the save action on the page
 * being shown, and onItemDetached and onItemDeselected reset a page's picture or zoom. The setters
 * are read when pages are created or bound, so they should be called before the pager first fills
 * its pages.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.process.BlurProcessor;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.ui.adapter.base.ViewPagerItemAdapter;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class PhotosAdapter extends ViewPagerItemAdapter {

    private Context             context;
    private ArrayList<String> imgs;
    private boolean             isSupportZoom = false;       // 是否支持缩放
    private boolean             isSupportSave = false;       // 是否支持保存图片
    /**
     * Compared with the raw list entry before it is turned into a download address, so it must
     * hold the same text as that entry in imgs.
     */
    private String              blurImgUrl;                  // 单图片模糊图的值

    public PhotosAdapter(Context context, ViewPager viewPager, ArrayList<String> imgs) {
        super(viewPager);
        this.context = context;
        this.imgs = imgs;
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

    /**
     * Zoom support is fixed when a view is built, so changing setSupportZoom later only affects
     * views created afterwards.
     */
    protected View createItemView(ViewGroup container, int position) {
        final AdoreImageView imageView = new AdoreImageView(context);
        imageView.setSupportZoom(isSupportZoom);
        if (isSupportZoom) {
            // The zoomer takes the touches, so taps and long presses are passed on to the page's
            // own click and long-click listeners.
            imageView.getImageZoomer().setZoomDragListener(new ImageZoomer.ZoomDragListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    imageView.performClick();
                }
            });
            imageView.getImageZoomer().setLongPressListener(new ImageZoomer.LongPressListener() {
                @Override
                public void onViewLongPress(View view, float x, float y) {
                    imageView.performLongClick();
                }
            });
        }
        // Width and height are both the screen width, so each page is a square.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getScreenWidth(context), ViewUtils.getScreenWidth(context)));
        return imageView;
    }

    /**
     * Runs each time a page is placed, on a new or a reused view.
     */
    protected synchronized void bindItemView(View v, final int position) {
        // Positions past the end of the list are skipped and the view keeps whatever it showed
        // before.
        if (position < imgs.size()) {
            AdoreImageView imageView = (AdoreImageView) v;
            String img = imgs.get(position);
            // The blur check is made on the raw entry, because the next line rewrites img into the
            // 900-sized download address.
            boolean needBlur = img.equals(blurImgUrl);
            img = StringUtils.getDownloadImageUrl(img, 900);
            // The processor is set to null when no blur is wanted so that a reused view does not
            // keep the blur from a page it showed earlier.
            imageView.getOptions().setImageProcessor(needBlur ? BlurProcessor.getInstance() : null)
                    .setLoadingImage(R.drawable.default_portrait);
            imageView.displayImage(img);
        }
    }

    /**
     * The base class makes every page swallow long clicks after binding it, so the save listener
     * goes on the page the pager shows.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (isSupportSave && object instanceof View && position < imgs.size()) {
            // The address is built once here with the same 900 size the page displays, and the
            // listener keeps it.
            final String url = StringUtils.getDownloadImageUrl(imgs.get(position), 900);
            ((View) object).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The context given to the constructor has to be a FragmentActivity whenever
                    // saving is switched on, or this cast fails.
                    ViewUtils.saveImage((FragmentActivity) context, url);
                    return true;
                }
            });
        }
    }

    @Override
    protected synchronized void onItemDetached(View v, int position) {
        AdoreImageView imageView = (AdoreImageView) v;
        // A page that leaves the pager falls back to the placeholder that bindItemView also uses
        // while loading.
        imageView.setImageResource(R.drawable.default_portrait);
    }

    @Override
    protected void onItemDeselected(View v, int position) {
        AdoreImageView imageView = (AdoreImageView) v;
        // A page that is left goes back to its unzoomed size.
        if (isSupportZoom) {
            imageView.getImageZoomer().resetZoom();
        }
    }

    public int getCount() {
        // A null list gives a pager with no pages.
        return imgs == null? 0 : imgs.size();
    }
}
