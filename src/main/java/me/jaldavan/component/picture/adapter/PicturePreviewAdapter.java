/*
 * Pages through a list of media in a ViewPager, with one zoomable full-screen image view per page.
 * Each page loads its media path when bound, and the page currently shown is requested at a higher
 * priority than its neighbours. Zoom-drag events are forwarded to an optional OnViewTapListener.
 * Leaving a page resets its zoom, and detaching it puts the placeholder drawable back.
 */
package me.jaldavan.component.picture.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.request.Priority;
import com.allaren.image.request.LoadRequest;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.ui.adapter.base.ViewPagerItemAdapter;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class PicturePreviewAdapter extends ViewPagerItemAdapter {

    private final Context context;
    private final List<PictureMedia> mediaList;
    private OnViewTapListener tapListener;

    private int currentPosition = -1;

    public PicturePreviewAdapter(ViewPager viewPager, Context context, List<PictureMedia> list) {
        super(viewPager);
        this.context = context;
        this.mediaList = list;
    }


    private void dispatchViewTap(View view, float x, float y) {
        if (tapListener != null) {
            tapListener.onViewTap(view, x, y);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return mediaList == null ? 0 : mediaList.size();
    }


    private void resetZoom(AdoreImageView imageView) {
        imageView.getImageZoomer().resetZoom();
    }


    private void loadImage(AdoreImageView imageView, int position) {
        String path = mediaList.get(position).getPath();
        // The zoomer's drag listener is set on every load and routes through dispatchViewTap. That
        // method reads tapListener at call time, so a listener set later still receives the
        // events.
        imageView.getImageZoomer().setZoomDragListener((v, x, y) -> dispatchViewTap(v, x, y));

        // displayImage can return null, so the priority is set only when a request comes back.
        LoadRequest imageLoadTask = imageView.displayImage(path);
        if (imageLoadTask != null) {
            // the page currently shown loads first
            imageLoadTask.setPriority(position == viewPager.getCurrentItem() ? Priority.IMMEDIATE : Priority.HIGH);
        }
    }

    @Override
    protected View createItemView(ViewGroup container, int type) {
        AdoreImageView imageView = new AdoreImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getScreenWidthDefault(), ViewUtils.getScreenHeightDefault()));

        // Decode size is the screen size capped at 1000 per side, so a 1080 by 1920 screen gives
        // 1000 by 1000.
        imageView.getOptions().setMaxSize(Math.min(ViewUtils.getScreenWidthDefault(), 1000), Math.min(ViewUtils.getScreenHeightDefault(), 1000))
                .setDecodeGif(true).setCorrectOrientation(true).setCacheProcessedImageInDisk(true)
                .setLoadingImage(R.drawable.bg_photo_placeholder).setErrorImage(R.drawable.bg_photo_placeholder);

        imageView.setShowImageFrom(false);
        // Zoom, large-image support and read mode are enabled on the zoomer that loadImage and
        // resetZoom later use.
        imageView.setSupportZoom(true);
        imageView.setSupportLargeImage(true);
        imageView.getImageZoomer().setReadMode(true);

        return imageView;
    }

    @Override
    protected void bindItemView(View view, int position) {
        // Guards against positions past the end of the list.
        if (position < mediaList.size()) {
            loadImage(((AdoreImageView) view), position);
        }
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    public void setCurrentPosition(int currentPosition){
        this.currentPosition = currentPosition;
    }

    @Override
    protected void onItemDeselected(View view, int position) {
        // Resets zoom when a page stops being the selected one, so it opens unzoomed next time.
        resetZoom(((AdoreImageView) view));
    }

    @Override
    protected void onItemDetached(View view, int position) {
        ((ImageView) view).setImageResource(R.drawable.bg_photo_placeholder);
    }

    public interface OnViewTapListener {

        void onViewTap(View view, float x, float y);

    }

}
