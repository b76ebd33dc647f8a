/*
 * A photo viewer that opens by growing the tapped thumbnail to full screen and closes by shrinking
 * it back. The static start methods store the on-screen bounds of the thumbnail's displayed image
 * in the Intent. readIntentExtras loads those bounds, and computeOffsets turns them into a scale
 * and an offset from the pager centre. The shared zoomEnterListener then plays the same transition
 * from 0 to 1 on enter and from 1 to 0 on exit. Fade listeners take its place when no zoom is
 * wanted or the thumbnail is off screen. Deletions are reported through a static
 * AlbumDeleteCallback that is set by setCallback and cleared in onDestroy.
 */
package me.jaldavan.activity.other;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.adapter.PhotoPagerAdapter;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.CircleIndicator;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.ZoomImageView;

public class AlbumNewActivity extends BaseActivity {

    /**
     * Static, so whatever was set last serves the instance that deletes; onDestroy sets it back to
     * null.
     */
    private static AlbumDeleteCallback sCallback = null;
    protected ArrayList<String> photos;
    protected ArrayList<String> thumbs;
    protected PhotoPagerAdapter adapter;
    protected User currentUser = AccountApi.getCurrentUser();
    protected AccountApi userApi;
    protected ViewPager viewPager;
    protected CircleIndicator indicator;
    protected ZoomImageView zoomImageView;
    protected View bgView;
    protected View backButton;
    protected View deleteButton;
    boolean isSelfAlbum;
    int currentIndex;
    /**
     * Copy of the launch index, kept while currentIndex moves on later.
     */
    int startIndex;
    /**
     * Screen x of the displayed image's left edge; playExitAnimation uses it to decide whether the
     * thumbnail is still on screen.
     */
    int locationX;
    /**
     * Taken from the "spacing" extra; it is -1 when the extra is absent.
     */
    int spacing;
    /**
     * Full width of the launching ImageView, not the scaled image width; it falls back to width
     * when the extra is missing.
     */
    int realWidth;
    float offsetY;
    float offsetX;
    /**
     * Displayed thumbnail width over screen width, e.g. 540 / 1080 = 0.5.
     */
    float scaleRatio;
    /**
     * One instance serves both the zoom-in on enter and the zoom-out on exit, because both drive
     * the same 0..1 value in opposite directions.
     */
    ValueAnimator.AnimatorUpdateListener zoomEnterListener = new ZoomEnterListener(this);
    ValueAnimator.AnimatorUpdateListener fadeEnterListener = new FadeEnterListener(this);
    ValueAnimator.AnimatorUpdateListener fadeExitListener = new FadeExitListener(this);
    private int locationY;
    /**
     * Read once when the object is built.
     */
    private int screenWidthPx = ViewUtils.getScreenWidth();
    private int width;
    private int height;
    private boolean needAnimator;
    private boolean isSupportSave;

    public static void startWithAnimation(BaseActivity activity, ArrayList<String> photos,
            ArrayList<String> thumbs, int currentIndex, ImageView imageView, int spacing) {
        // Own-album launch: deleting is allowed and saving is on.
        Intent intent = new Intent(activity, AlbumNewActivity.class);
        intent.putExtra("isSelfAlbum", true);
        intent.putStringArrayListExtra("photos", photos);
        intent.putStringArrayListExtra("thumbs", thumbs);
        intent.putExtra("initIndex", currentIndex);
        intent.putExtra("needAnimator", true);
        intent.putExtra("isSupportSave", true);
        intent.putExtra("spacing", spacing);

        putImageBounds(imageView, intent);

        activity.startActivity(intent);
        activity.overrideOpenTransition();
    }

    public static void startWithSaveFlag(BaseActivity activity, ArrayList<String> photos,
            ArrayList<String> thumbs, boolean isSupportSave, int currentIndex, ImageView imageView,
            int spacing) {
        Intent intent = new Intent(activity, AlbumNewActivity.class);
        // Other user's album: deleting is off, and saving follows the caller's flag.
        intent.putExtra("isSelfAlbum", false);
        intent.putStringArrayListExtra("photos", photos);
        intent.putStringArrayListExtra("thumbs", thumbs);
        intent.putExtra("initIndex", currentIndex);
        intent.putExtra("needAnimator", true);
        intent.putExtra("isSupportSave", isSupportSave);
        intent.putExtra("spacing", spacing);

        putImageBounds(imageView, intent);

        activity.startActivity(intent);
        activity.overrideOpenTransition();
    }

    private static void putImageBounds(ImageView imageView, Intent intent) {
        int[] location = new int[2];
        // The ImageView must already hold a drawable, because its intrinsic size is read below.
        imageView.getLocationOnScreen(location);

        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        // Displayed size is the intrinsic size times the image matrix scale, e.g. a 400x300
        // drawable at scale 0.5 shows as 200x150.
        int width = (int) (imageView.getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        int height =
            (int) (imageView.getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y]);

        intent.putExtra("width", width);
        intent.putExtra("height", height);
        // Centres the shown image inside its view: a 200x200 view at screen (50, 500) holding a
        // 200x150 image gives locationX 50 and locationY 500 + 25 = 525.
        intent.putExtra("locationY", location[1] + (imageView.getHeight() - height) / 2);
        intent.putExtra("locationX", location[0] + (imageView.getWidth() - width) / 2);
        intent.putExtra("realWidth", imageView.getWidth());
    }

    public static void setCallback(AlbumDeleteCallback callback) {
        sCallback = callback;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userApi = new AccountApi(context);

        setContentView(R.layout.activity_album_new);

        // 初始化控件
        readIntentExtras();
        // readIntentExtras must come first, because initViews uses photos, thumbs, currentIndex
        // and isSupportSave.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sCallback = null;
    }

    @Override
    protected void applyTitleBarAlpha(int progress) {
        super.applyTitleBarAlpha(progress);
        // Here the back button, rather than a title bar, follows the title bar alpha.
        ViewUtils.applyTitleBarAlpha(findViewById(R.id.btn_back), progress);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void restoreLayout() {
        // computeOffsets reads the pager's size, so it runs before the enter animation starts.
        computeOffsets();
        playEnterAnimation();
    }

    @Override
    public void onBackPressed() {
        // Back plays the exit animation instead of calling super; ExitAnimEndListener is attached
        // to that animation.
        playExitAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            // The only dialog in this activity; delete opens it with showDialog(1).
            return new AlbumNewDeleteDialog(this, context, R.string.dialog_delete_photos);
        }

        return super.onCreateDialog(id);
    }

    public void delete(View view) {
        // Only the own album may delete, and unlike AlbumActivity there is no avatar check.
        if (isSelfAlbum) {
            ViewUtils.preventRepeatClick(view);
            showDialog(1);
        }
    }

    protected void computeOffsets() {
        // The offsets give how far the thumbnail sits from where an image of the same size would
        // sit centred in the pager: with locationY 525, pager height 1920 and height 405, the
        // integer step gives 757 and offsetY is -232.
        scaleRatio = width / (float) ViewUtils.getScreenWidth();
        offsetY = locationY - (viewPager.getHeight() - height) / 2;
        offsetX = locationX - (viewPager.getWidth() - width) / 2;
    }

    protected void initViews() {
        bgView = findViewById(R.id.bg_view);
        backButton = findViewById(R.id.btn_back);
        deleteButton = findViewById(R.id.btn_delete);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setPagesCount(photos.size());
        indicator.setCurIndex(currentIndex);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new PhotoPagerAdapter(context, viewPager, photos, thumbs, null);
        adapter.setZoomEnabled(true);
        adapter.setSupportSave(isSupportSave);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setPageMargin(DensityUtils.dpToPx(20.0F));

        adapter.setPhotoListener(new PhotoSelectListener(this));

        viewPager.a(new NewPageScrollListener(this));

        // The pager and the delete button start invisible; nothing in initViews shows them again.
        viewPager.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    protected void requestAvatarUpdate() {
        // Asks AccountApi.deletePhoto to act on the visible photo; AvatarFetchCallback receives
        // this activity.
        userApi.deletePhoto(photos.get(currentIndex)).setCallback(new AvatarFetchCallback(this));
    }

    private void readIntentExtras() {
        currentIndex = getIntent().getIntExtra("initIndex", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        locationX = getIntent().getIntExtra("locationX", 0);
        width = getIntent().getIntExtra("width", 0);
        realWidth = getIntent().getIntExtra("realWidth", width);
        height = getIntent().getIntExtra("height", 0);
        // -1 marks that no spacing was passed.
        spacing = getIntent().getIntExtra("spacing", -1);
        isSelfAlbum = getIntent().getBooleanExtra("isSelfAlbum", true);
        isSupportSave = getIntent().getBooleanExtra("isSupportSave", false);
        photos = getIntent().getStringArrayListExtra("photos");
        thumbs = getIntent().getStringArrayListExtra("thumbs");
        needAnimator = getIntent().getBooleanExtra("needAnimator", true);
        // Records the launch page before anything moves currentIndex.
        startIndex = currentIndex;
    }

    private void playEnterAnimation() {
        // A 300 ms progress from 0 to 1; needAnimator chooses between zooming from the thumbnail
        // and a plain fade.
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(300L);

        if (needAnimator) {
            animator.addUpdateListener(zoomEnterListener);
        } else {
            animator.addUpdateListener(fadeEnterListener);
        }

        animator.addListener(new EnterAnimEndListener(this));
        animator.start();
    }

    private void playExitAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(1F, 0F);

        // Same stretch as the zoom: a zoom of 3 maps to 2 and doubles the 300 ms, and larger
        // results are capped, so the longest exit is 600 ms.
        long duration = 300;
        if (zoomImageView != null) {
            float zoom = zoomImageView.getCurrentZoom();
            if (zoom > 1) {
                zoom = 1 + 0.5F * (zoom - 1);
            }
            duration *= (zoom > 2 ? 2 : zoom);
        }

        animator.setDuration(duration);

        // Zooms back only while the thumbnail's left edge lies within horizontal reach: with a
        // 1080 px screen and realWidth 300, locationX -250 zooms, while 1100 or -300 fades.
        if (needAnimator && locationX < screenWidthPx && locationX > -realWidth) {
            // Same listener as on enter, now driven from 1 to 0.
            animator.addUpdateListener(zoomEnterListener);
        } else {
            animator.addUpdateListener(fadeExitListener);
        }

        // Strong deceleration, so the image slows as it reaches the thumbnail or finishes fading.
        animator.setInterpolator(new DecelerateInterpolator(2.0F));
        animator.addListener(new ExitAnimEndListener(this));
        animator.start();
    }

    protected void onPhotoDeleted(int deletedIndex) {
        if (sCallback != null) {
            // Runs before currentIndex changes, so the callback gets the deleted photo's index and
            // URL.
            sCallback.onDeleted(deletedIndex, photos.get(deletedIndex));
        }

        // The thumbnail no longer matches what is shown, so the exit falls back to the fade.
        needAnimator = false;

        ToastMaker.make(R.string.toast_album_delete_success).show();

        // Steps back one page but never below 0: deleting page 4 shows page 3, and deleting page 0
        // stays on page 0. DelayedDeleteRunnable runs 300 ms later.
        currentIndex = currentIndex - 1;
        currentIndex = currentIndex < 0 ? 0 : currentIndex;
        viewPager.setCurrentItem(currentIndex);

        new Handler().postDelayed(new DelayedDeleteRunnable(this), 300);
    }
}
