/*
 * Full-screen photo pager that zooms out of a tapped thumbnail and back into it. A caller starts
 * it through toAlbumForSelf or toAlbumForOther, which store the thumbnail's drawn image rectangle
 * in the intent; parseIntent reads those extras, and once the window is visible
 * initViewPageLocation turns them into a starting scale and translation that a 0-to-1 animator
 * undoes. Swiping shifts the stored X by one thumbnail slot per page so the exit zoom lands on the
 * matching thumbnail, with a fade instead when that slot is off screen. Deletions from the user's
 * own album go through a confirm dialog and a static listener.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.adapter.PhotosAdapter;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.base.ViewPagerItemAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.PageSelectListener;
import me.jaldavan.widget.PagerIndicator;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.toast.ToastManager;

public class AlbumNewActivity extends BaseActivity {

    @Nullable
    protected ViewPager viewPager;
    @Nullable protected PagerIndicator indicator;
    @Nullable protected PhotosAdapter adapter;
    @Nullable protected ArrayList<String> photos;
    @Nullable protected User user = UserSession.getUser();
    @Nullable protected View bgView, btnBack, btnDelete;
    @Nullable protected UserApi userApi;
    private boolean isSelfAlbum, isSupportSave, needAnimator;
    /**
     * width and height are the drawn image size, realWidth the thumbnail view's width and spacing
     * the gap between thumbnails; locationX and locationY are the drawn image's top-left on
     * screen.
     */
    private int curIndex, lastIndex, locationY, locationX, height, width, realWidth, spacing;
    private int screenWidth = ViewUtils.getScreenWidthDefault();
    private float initScale;
    /**
     * Starting offsets that put the pager's center on the thumbnail's center; set once the window
     * is visible, after which initTranslationX moves with page changes.
     */
    private float initTranslationX, initTranslationY;
    /**
     * Static, set before launch through setOnDeletePhotoListener and reset to null in onDestroy,
     * so each launch needs it set again.
     */
    private static OnDeletePhotoListener onDeletePhotoListener = null;

    /**
     * Zoom step: value 0 means thumbnail size and position, 1 means full screen. Example:
     * initScale 0.25 at value 0.5 gives scale 0.625 and half the starting translation.
     */
    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            int color = Utils.setColorAlpha(Color.BLACK, value);
            bgView.setBackgroundColor(color);
            indicator.setAlpha(value);
            if (isSelfAlbum) {
                btnDelete.setAlpha(value);
            }
            float scale = initScale + (1 - initScale) * value;
            viewPager.setScaleX(scale);
            viewPager.setScaleY(scale);
            viewPager.setTranslationY(initTranslationY - initTranslationY * value);
            viewPager.setTranslationX(initTranslationX - initTranslationX * value);
        }
    };
    /**
     * Fade step used when zooming is off or the thumbnail is off screen: the pager keeps its place
     * and only alpha changes.
     */
    ValueAnimator.AnimatorUpdateListener alphaAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            int color = Utils.setColorAlpha(Color.BLACK, value);
            bgView.setBackgroundColor(color);
            viewPager.setAlpha(value);
            indicator.setAlpha(value);
            if (isSelfAlbum) {
                btnDelete.setAlpha(value);
            }
        }
    };

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        userApi = new UserApi(context);
        setContentView(R.layout.activity_album_new);
        parseIntent();
        initLayout();
    }

    private void parseIntent() {
        curIndex = getIntent().getIntExtra("initIndex", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        locationX = getIntent().getIntExtra("locationX", 0);
        width = getIntent().getIntExtra("width", 0);
        // Without a realWidth extra the drawn width doubles as the slot width for page shifts.
        realWidth = getIntent().getIntExtra("realWidth", width);
        height = getIntent().getIntExtra("height", 0);
        spacing = getIntent().getIntExtra("spacing", 0);
        isSelfAlbum = getIntent().getBooleanExtra("isSelfAlbum", true);
        isSupportSave = getIntent().getBooleanExtra("isSupportSave", false);
        photos = getIntent().getStringArrayListExtra("photos");
        needAnimator = getIntent().getBooleanExtra("needAnimator", true);
        // lastIndex starts equal to curIndex so the first swipe is measured from the page whose
        // thumbnail was tapped.
        lastIndex = curIndex;
    }

    protected void initViewPageLocation() {
        /* 根据缩略图的位置和大小，计算viewPager的初始缩放和位移 */
        initScale = (float) width / (float) ViewUtils.getScreenWidthDefault();
        // Runs from onWindowVisible because it needs the pager's measured size. With the default
        // center pivot this offset moves the pager's center onto the thumbnail's: locationY 300,
        // height 270 and pager height 1920 give 300 - 825 = -525; a 270-pixel image on a 1080
        // screen gives initScale 0.25.
        initTranslationY = locationY - (viewPager.getHeight() - height) / 2;
        initTranslationX = locationX - (viewPager.getWidth() - width) / 2;
    }

    protected void initLayout() {
        bgView = findViewById(R.id.bgView);
        btnBack = findViewById(R.id.btnBack);
        btnDelete = findViewById(R.id.btnDelete);
        indicator = (PagerIndicator) findViewById(R.id.indicator);
        indicator.setPagesCount(photos.size());
        indicator.setCurIndex(curIndex);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new PhotosAdapter(context, viewPager, photos);
        adapter.setSupportZoom(true);
        adapter.setSupportSave(isSupportSave);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(curIndex);
        viewPager.setPageMargin(Utils.d2p(20));
        adapter.setOnItemClickListener(new ViewPagerItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View pageView, int position) {
                onBackPressed();
            }
        });
        viewPager.addOnPageChangeListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                curIndex = position;
                indicator.setCurIndex(curIndex);
                // Example: moving from page 2 to 3 with realWidth 300 and spacing 10 adds 310 to
                // both X values; swiping back subtracts it.
                int changeWidth = (position - lastIndex) * (realWidth + spacing);
                initTranslationX += changeWidth;
                locationX += changeWidth;
                lastIndex = position;
            }
        });
        // Hidden until the start animator begins, so the pager never shows at full size before its
        // thumbnail scale is applied.
        viewPager.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFirstFocus() {
        // Geometry must be set before the animator starts, since its first update already reads
        // initScale and the translations.
        initViewPageLocation();
        startAnimator();
    }

    private void startAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        // needAnimator picks the zoom or the plain fade for the entry.
        if (needAnimator) {
            animator.addUpdateListener(animatorUpdateListener);
        } else {
            animator.addUpdateListener(alphaAnimatorUpdateListener);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                viewPager.setVisibility(View.VISIBLE);
                if (isSelfAlbum) {
                    btnDelete.setVisibility(View.VISIBLE);
                }
            }
        });
        animator.start();
    }

    private void endAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(300);
        // Fades instead of zooming when animation is off, which holds after any deletion, or when
        // the thumbnail's X is off screen: with a 1080 screen and realWidth 300, X 1100 or -300
        // both fade.
        if (!needAnimator || (locationX  >= screenWidth || locationX <= -realWidth)) {
            animator.addUpdateListener(alphaAnimatorUpdateListener);
        } else {
            animator.addUpdateListener(animatorUpdateListener);
        }
        // Runs the same listeners in reverse from 1 to 0, accelerating, and finishes the activity
        // only when the run ends.
        animator.setInterpolator(new AccelerateInterpolator(1));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
                clearTransition();
            }
        });
        animator.start();
    }


    public void delete(View v) {
        if (isSelfAlbum) {
            ViewUtils.disableClickTemporarily(v);
            showDialog(1);
        }
    }

    protected void deletePhotos() {
        final int deleteIndex = curIndex;
        userApi.deletePhotos(photos.get(deleteIndex)).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                super.onSuccess(apiResult);
                onDeleteComplate(deleteIndex);
            }
        });
    }

    protected void onDeleteComplate(int deletePosition) {
        // The listener is told before the list is reloaded, while photos still holds the deleted
        // URL at deletePosition.
        if (onDeletePhotoListener != null) {
            onDeletePhotoListener.onDeleteComplete(deletePosition, photos.get(deletePosition));
        }
        // After a deletion the exit always fades instead of zooming to a thumbnail.
        needAnimator = false;
        ToastManager.showRes(R.string.deletePhotosSuccess);
        // Moves back one page, stopping at 0: deleting page 3 shows page 2, deleting page 0 stays
        // on 0.
        curIndex = deletePosition - 1 < 0 ? 0 : deletePosition - 1;
        viewPager.setCurrentItem(curIndex);
        // After 300 ms the list is refilled from the login user's photos; when none remain the
        // album closes through the normal exit.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                photos.clear();
                user = UserSession.getUser();
                photos.addAll(user.getPhotos());
                adapter.notifyDataSetChanged();
                indicator.setPagesCount(photos.size());
                if (photos.size() == 0) {
                    onBackPressed();
                }
            }
        }, 300);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog id 1 is handled here; confirming it sends the delete request.
        return id == 1 ? new ConfirmDialog(context, R.string.deletePhotosConfirm) {
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                deletePhotos();
            }
        } : super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed() {
        // Back never calls the base handler; finish happens when endAnimator's run ends.
        endAnimator();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Pads the back button, not a title bar, by the status bar height.
        fitStatusBar(findViewById(R.id.btnBack), 0);
    }

    public static void setOnDeletePhotoListener(OnDeletePhotoListener li) {
        onDeletePhotoListener = li;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onDeletePhotoListener = null;
    }

    public interface OnDeletePhotoListener {
        void onDeleteComplete(int deletePosition, String deletePhoto);
    }

    /**
     * Own album: deletion offered and saving always allowed. Both starters pass the start index
     * and thumbnail spacing, and setIntent adds the geometry.
     */
    public static void toAlbumForSelf(BaseActivity baseActivity, ArrayList<String> photos, int curIndex, ImageView imageView, int spacing) {
        Intent intent = new Intent(baseActivity, AlbumNewActivity.class);
        intent.putExtra("isSelfAlbum", true);
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("initIndex", curIndex);
        intent.putExtra("needAnimator", true);
        intent.putExtra("isSupportSave", true);
        intent.putExtra("spacing", spacing);
        setIntent(imageView, intent);
        baseActivity.startActivity(intent);
        baseActivity.clearTransition();
    }

    /**
     * Others' albums: deletion not offered, and saving follows the caller's flag.
     */
    public static void toAlbumForOther(BaseActivity baseActivity, ArrayList<String> photos, boolean isSupportSave, int curIndex, ImageView imageView, int spacing) {
        Intent intent = new Intent(baseActivity, AlbumNewActivity.class);
        intent.putExtra("isSelfAlbum", false);
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("initIndex", curIndex);
        intent.putExtra("needAnimator", true);
        intent.putExtra("isSupportSave", isSupportSave);
        intent.putExtra("spacing", spacing);
        setIntent(imageView, intent);
        baseActivity.startActivity(intent);
        baseActivity.clearTransition();
    }

    private static void setIntent(ImageView imageView, Intent intent) {
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        // 获取真实的 宽
        int width = (int) (imageView.getDrawable().getIntrinsicWidth() * values[0]);
        // 获取真实的 高
        int height = (int) (imageView.getDrawable().getIntrinsicHeight() * values[4]);
        // Drawn size is the drawable's intrinsic size times the image matrix's X and Y scale
        // entries, indices 0 and 4.
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        // Locations are the drawn image's top-left when centered in the view: a 300 by 300 view at
        // (50, 400) drawing 300 by 200 gives locationX 50 and locationY 450.
        intent.putExtra("locationY", location[1] +(imageView.getHeight() - height) / 2);
        intent.putExtra("locationX", location[0] + (imageView.getWidth() - width) / 2);
        // The view's own width becomes the slot width for page-change shifts.
        intent.putExtra("realWidth", imageView.getWidth());
    }
}
