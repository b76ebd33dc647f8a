/*
 * Shows a user's photo URLs from the launching Intent as a swipeable full-screen pager with a page
 * indicator, and for the user's own album it also offers delete and set-as-avatar actions.
 * onCreate reads the extras first, then initViews wires up the PhotoPagerAdapter and listener
 * objects that hold this activity. restoreLayout either starts the slide-in or applies the final
 * look at once. Delete and avatar requests go through dialogs 1 and 2 and then AccountApi calls
 * whose callbacks receive this activity. resultIntent collects what changed and is returned with
 * RESULT_OK on every back press.
 */
package me.jaldavan.activity.other;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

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

/**
 * 相册，用于查看用户的所有图片。如果设置了isSelfAlbum==true，可以怎加对图片的删除操作
 */
public class AlbumActivity extends BaseActivity {

    /**
     * Static reference that onDestroy sets back to null, so it holds no value once this activity
     * is gone.
     */
    static AlbumDialogHandler sDialogHandler = null;
    protected PhotoPagerAdapter adapter;
    protected ArrayList<String> photos;
    protected ArrayList<String> thumbs;
    /**
     * Read once when the object is built; setAvatar, canDelete and updateAvatarButton compare the
     * current photo URL with this user's avatar URL.
     */
    protected User currentUser = AccountApi.getCurrentUser();
    /**
     * Returned on every back press; onPhotoDeleted adds "type" 1 and the deleted "index", so the
     * caller gets an empty result when nothing changed.
     */
    protected Intent resultIntent = new Intent();
    protected AccountApi userApi;

    protected ViewPager viewPager;
    protected CircleIndicator indicator;
    protected ZoomImageView zoomImageView;
    protected View bgView;
    protected View backButton;
    protected View setAvatarButton;
    protected View deleteButton;

    /**
     * Starts as the thumbnail's screen y from the extras; playEnterAnimation turns it into the
     * negated pager translation, which animateBack later uses as its target.
     */
    protected int locationY;
    protected int currentIndex;

    private String blurImgUrl;
    private boolean needAnimator;
    private boolean isSelfAlbum;
    private boolean isSupportSave;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // With these defaults, a plain launch is treated as the user's own album, with no saving,
        // starting at page 0 and with the enter animation.
        isSelfAlbum = getIntent().getBooleanExtra("isSelfAlbum", true);
        isSupportSave = getIntent().getBooleanExtra("isSupportSave", false);
        photos = getIntent().getStringArrayListExtra("photos");
        thumbs = getIntent().getStringArrayListExtra("thumbs");
        blurImgUrl = getIntent().getStringExtra("blurImgUrl");
        currentIndex = getIntent().getIntExtra("initIndex", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        needAnimator = getIntent().getBooleanExtra("needAnimator", true);
        userApi = new AccountApi(context);

        // initViews reads photos, thumbs and currentIndex, so the extras must be read first; a
        // missing "photos" list makes photos.size() fail there.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sDialogHandler = null;
    }

    @Override
    protected void applyTitleBarAlpha(int progress) {
        super.applyTitleBarAlpha(progress);
        ViewUtils.applyTitleBarAlpha(findViewById(R.id.title_bar), progress);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void restoreLayout() {
        super.restoreLayout();

        // With animation off, the end state of the enter animation is applied directly: an opaque
        // black background and a fully visible back button and indicator.
        if (needAnimator) {
            playEnterAnimation();
        } else {
            bgView.setBackgroundColor(Color.BLACK);
            backButton.setAlpha(1F);
            indicator.setAlpha(1F);
        }
    }

    @Override
    public void onBackPressed() {
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1, resultIntent);

        // When animated, the pager slides back to the translation computed in playEnterAnimation
        // instead of finishing here.
        if (needAnimator) {
            animateBack(locationY);
        } else {
            super.onBackPressed();
            overrideCloseTransition();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids match the showDialog calls in delete (1) and setAvatar (2).
        if (id == 1) {
            return new AlbumDeleteDialog(this, context, R.string.dialog_delete_photos);
        } else if (id == 2) {
            return new AlbumAvatarDialog(this, context, R.string.dialog_set_avatar);
        }

        return super.onCreateDialog(id);
    }

    public void delete(View view) {
        // canDelete refuses the photo that is currently the avatar; preventRepeatClick stops a
        // double tap from opening two dialogs.
        if (canDelete()) {
            ViewUtils.preventRepeatClick(view);
            showDialog(1);
        }
    }

    public void setAvatar(View view) {
        // Only offered in the own album, and never for the photo that already is the avatar.
        if (isSelfAlbum && !photos.get(currentIndex).equals(currentUser.getImgUrl())) {
            ViewUtils.preventRepeatClick(view);
            showDialog(2);
        }
    }

    protected void initViews() {
        bgView = findViewById(R.id.bg_view);

        backButton = findViewById(R.id.btn_back);
        deleteButton = findViewById(R.id.btn_delete);
        setAvatarButton = findViewById(R.id.btn_set_avatar);

        indicator = (CircleIndicator) findViewById(R.id.indicator);
        // The indicator takes the page count and starting page from the launch extras, the same
        // values the pager gets below.
        indicator.setPagesCount(photos.size());
        indicator.setCurIndex(currentIndex);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new PhotoPagerAdapter(context, viewPager, photos, thumbs, null);
        adapter.setZoomEnabled(true);
        adapter.setSupportSave(isSupportSave);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setPageMargin(DensityUtils.dpToPx(20.0F));

        adapter.setPhotoListener(new PhotoPagerListener(this));
        adapter.setBlurImageUrl(blurImgUrl);

        viewPager.setOnPageChangeListener(new PageScrollListener(this));
    }

    protected void updateAvatarButton() {
        // Other users' albums have no avatar action to update.
        if (!isSelfAlbum) {
            return;
        }

        ValueAnimator animator;
        // Fades the button out when the shown photo is already the avatar and in otherwise,
        // starting from its current alpha so a change mid-fade does not jump.
        if (photos.get(currentIndex).equals(currentUser.getImgUrl())) {
            animator = ValueAnimator.ofFloat(setAvatarButton.getAlpha(), 0F);
        } else {
            animator = ValueAnimator.ofFloat(setAvatarButton.getAlpha(), 1F);
        }
        animator.addUpdateListener(new AvatarAlphaListener(this));
        animator.start();
    }

    final void setAvatar() {
        // Sends the URL of the visible photo; SetAvatarCallback receives this activity to handle
        // the response.
        userApi.setAvatar(photos.get(currentIndex)).setCallback(new SetAvatarCallback(this));
    }

    protected void requestAvatarUpdate() {
        // Asks AccountApi.deletePhoto to act on the visible photo's URL; the response goes to
        // FetchAvatarCallback built with this activity.
        userApi.deletePhoto(photos.get(currentIndex)).setCallback(new FetchAvatarCallback(this));
    }

    protected void onPhotoDeleted(int deletedIndex) {
        // Tells the launching screen that a photo was removed and at which index, so it can update
        // its own list.
        resultIntent.putExtra("type", 1);
        resultIntent.putExtra("index", deletedIndex);
        ToastMaker.make(R.string.toast_album_delete_success).show();

        // Steps the pager back one page, e.g. deleting index 3 leaves page 2 showing, and stays
        // at page 0 when the first photo is deleted; DelayedReturnRunnable runs with this
        // activity 300 ms later.
        currentIndex = Math.max(deletedIndex - 1, 0);
        viewPager.setCurrentItem(currentIndex);
        new Handler().postDelayed(new DelayedReturnRunnable(this), 300);
    }

    protected boolean canDelete() {
        // Same rule as setAvatar: only in the own album, and never for the current avatar photo.
        return isSelfAlbum ? !photos.get(currentIndex).equals(currentUser.getImgUrl()) : false;
    }

    protected void playEnterAnimation() {
        // Hidden until DelayedRestoreRunnable runs 100 ms later, so the shifted first frame is not
        // shown.
        viewPager.setVisibility(View.INVISIBLE);
        // Adds half the gap between pager height and width, then negates: a thumbnail at y 400 in
        // a 1080x1920 pager gives 400 + 420 = 820, stored and applied as -820.
        locationY += (viewPager.getHeight() - viewPager.getWidth()) / 2;
        locationY = -locationY;
        viewPager.setTranslationY(locationY);

        new Handler().postDelayed(new DelayedRestoreRunnable(this), 100);
    }

    protected void animateBack(int locationY) {
        // Animates an int from the pager's current translation to the given target.
        ValueAnimator animator = ValueAnimator.ofInt(
                new int[] { (int) viewPager.getTranslationY(), locationY });
        animator.addUpdateListener(new AnimateUpdateListener(this));

        // The end listener is attached only when the target is the stored locationY, which is the
        // full exit that onBackPressed requests.
        if (locationY == this.locationY) {
            animator.addListener(new AnimateEndListener(this));
        }

        // Base 300 ms, stretched for a zoomed image: zoom above 1 counts at half, so zoom 3
        // becomes 2 and gives 600 ms, zoom 1.5 becomes 1.25 and gives 375 ms, and anything mapping
        // above 2 is capped at 600 ms; zoom below 1 shortens it, e.g. 0.8 gives 240 ms.
        int duration = 300;
        // With zoomImageView null the duration stays at 300 ms.
        if (zoomImageView != null) {
            float zoom = zoomImageView.getCurrentZoom();
            if (zoom > 1) {
                zoom = 1 + 0.5F * (zoom - 1);
            }
            duration *= (zoom > 2 ? 2 : zoom);
        }
        animator.setDuration(duration);
        animator.start();
    }
}
