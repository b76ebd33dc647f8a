/*
 * Shows a list of images in a full-screen pager whose background takes its colour from the current
 * image. shouldAbortCreate reads a PreviewConfig from the "previewConfig" intent extra and aborts
 * when the list is null or empty; initData then wires the background view, the pager and its
 * adapter. Each page selection tells the static AdoreImagePreview listener about the change,
 * cancels the previous background load and posts a new one. Page fragments report drag progress
 * and close requests back through OnPageShowListener. Drag progress fades the background and locks
 * paging until the image is back in place.
 */
package me.jaldavan.component.preview.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.image.ImageEngine;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.Priority;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.palette.PaletteLoadListener;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.component.preview.model.PreviewConfig;
import me.jaldavan.component.preview.model.PreviewInfo;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.helper.BaseFragmentPagerAdapter;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.CustomViewPager;

public class PreviewBaseActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, PreviewItemFragment.OnPageShowListener {

    protected PreviewConfig config;
    protected List<PreviewInfo> previewInfos;

    /**
     * Stays -1 until shouldAbortCreate copies the configured start page; onPageSelected compares
     * against it to detect real page changes.
     */
    protected int position = -1;
    /**
     * Only the fragment for the initially shown page receives this value (see getItem); it
     * defaults to 0.
     */
    protected int startIndex;

    /**
     * True until the adapter builds the fragment for the starting page, so only that one fragment
     * gets startIndex.
     */
    protected boolean firstLoad = true;
    /**
     * Lets the first drag beyond 10% report the current page to the listener exactly once, as
     * (position, -1).
     */
    boolean firstScrollPending = true;

    protected View bgView;
    protected CustomViewPager viewPager;
    protected PreviewPagerAdapter pagerAdapter;

    /**
     * Latest background palette load; cancelled when another page is selected and when the
     * activity is destroyed.
     */
    private LoadRequest imageRequest;

    /**
     * Prefers the thumbnail and builds a URL through ImageRequest only when the thumbnail is
     * empty; the palette listener animates the colour onto bgView over 500 ms at low priority.
     */
    private void loadImage(int position) {
        PreviewInfo previewInfo = previewInfos.get(position);
        String url = previewInfo.getThumb();
        if (TextUtils.isEmpty(url)) {
            ImageRequest request = new ImageRequest(previewInfo);
            url = request.resolveUrl();
        }
        imageRequest = ImageEngine.with(this).load(url, PaletteLoadListener.create(url).setColorMode(6).setAnimation(true, 500).setTarget(bgView, 3)).setPriority(Priority.LOW).commit();
    }

    @Override
    @CallSuper
    public void onPageScroll(float progress, int alpha) {
        if (isDestroyed()) {
            return;
        }

        if (firstScrollPending && progress > 0.1d) {
            firstScrollPending = false;
            notifyPageChanged(position, -1);
        }

        // Background opacity follows the drag, so at progress 0.5 it is half transparent and
        // paging is off; swiping to another page works only once progress is back to 1.
        bgView.setAlpha(progress);
        viewPager.setPagingEnabled(progress >= 1f);
    }

    @Override
    @CallSuper
    public void onPageClose(int position) {
        if (isDestroyed()) {
            return;
        }

        // Reports (-1, current page) before finishing; clearTransition runs after finish().
        notifyPageChanged(-1, this.position);
        finish();
        clearTransition();
    }

    protected void notifyPageChanged(int nextPosition, int otherPosition) {
        AdoreImagePreview.PreviewClickListener listener = AdoreImagePreview.getClickListener();
        if (listener != null) {
            listener.onPageChanged(nextPosition, otherPosition);
        }
    }

    @Override
    @CallSuper
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        config = intent.getParcelableExtra("previewConfig");
        previewInfos = config.getPreviewInfos();
        position = config.getPosition();
        // Returning true aborts creation when the configured list is null or holds no items.
        return previewInfos == null || previewInfos.size() == 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview_base;
    }

    @Override
    public int getStartIndex(int position) {
        return startIndex;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        bgView = findViewById(R.id.bg_view);
        // Logs when the layout lacks the required view; execution continues regardless.
        if (bgView == null) {
            ErrorLogger.reportMessage("子类必须提供id = R.id.bg_view的view");
        }
        bgView.setOnClickListener(this);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        if (viewPager == null) {
            ErrorLogger.reportMessage("子类必须提供id = R.id.viewpager的viewpager");
        }

        viewPager.setPageMargin(DensityUtils.dpToPx(20));
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Jumps without animation; for a nonzero start page this makes the pager call
        // onPageSelected itself.
        viewPager.setCurrentItem(position, false);

        // The pager is already at item 0, so selecting 0 dispatches no onPageSelected; calling it
        // here still loads the background for the first page.
        if (position == 0) {
            onPageSelected(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any RuntimeException raised while dispatching a touch is printed, and the event is then
        // reported as consumed.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    @CallSuper
    public void onBackPressed() {
        // Back goes to the visible fragment's handleTap so the page can run its own close; the
        // default back action runs only when no fragment has been made primary.
        PreviewItemFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.handleTap();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the background or the image acts like back.
        if (id == R.id.bg_view || id == R.id.image_view) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        AdoreImagePreview.clearListener();
        if (imageRequest != null) {
            imageRequest.cancel(ImageError.PAUSE_DOWNLOAD);
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    @CallSuper
    public void onPageSelected(int position) {

        // Notifies only on a real change, so the starting page set from config is not reported;
        // starting at 2 and swiping to 3 gives onPageChanged(3, 2).
        if (this.position != position) {
            notifyPageChanged(position, this.position);
            this.position = position;
        }

        if (imageRequest != null) {
            imageRequest.cancel(ImageError.BE_REPLACED);
        }
        // The old request is cancelled as replaced first; posting runs the new load after the
        // current message, once bgView can take it.
        bgView.post(() -> loadImage(position));
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected boolean hasTitleBar() {
        // From KitKat on, makes the status bar translucent and lets StatusBarUtils adjust the back
        // button; the method always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.setTranslucent(this);
            StatusBarUtils.applyStatusBar(this, findViewById(R.id.btn_back));
        }
        return false;
    }

    public class PreviewPagerAdapter extends BaseFragmentPagerAdapter {

        private PreviewItemFragment currentFragment;

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public PreviewItemFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return previewInfos.size();
        }

        @Override
        public Fragment getItem(int position) {
            int startIndex = -1;
            // Only the first fragment built for the starting page gets startIndex; every other
            // page, and a rebuilt starting page, gets -1.
            if (firstLoad && position == PreviewBaseActivity.this.position) {
                firstLoad = false;
                startIndex = PreviewBaseActivity.this.startIndex;
            }
            return PreviewItemFragment.newInstance(
                    previewInfos.get(position),
                    startIndex,
                    position,
                    config.translationClose());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, which the subclasses
            // need after removing items from previewInfos.
            return POSITION_NONE;
        }

        private int cachedCount;

        @Override
        public void notifyDataSetChanged() {
            cachedCount = getCount();
            super.notifyDataSetChanged();
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (!(object instanceof PreviewItemFragment)) {
                return;
            }

            PreviewItemFragment fragment = (PreviewItemFragment) object;
            if (fragment != currentFragment) {
                currentFragment = fragment;
            }
        }
    }
}
