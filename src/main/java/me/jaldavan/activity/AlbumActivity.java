/*
 * Full-screen photo pager that slides in vertically from the caller's position and slides back
 * out, with the black backdrop, back button and indicator fading with the distance travelled. For
 * the user's own album it offers deleting a photo or making it the avatar, each behind a confirm
 * dialog, and neither action applies to the current avatar photo. Every action is recorded in
 * resultData, which onBackPressed hands back as the result before the exit slide finishes the
 * activity. After a deletion the photo list is rebuilt from the login user rather than edited in
 * place.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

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

public class AlbumActivity extends BaseActivity {

    @Nullable protected ViewPager viewPager;
    @Nullable protected PagerIndicator indicator;
    @Nullable protected PhotosAdapter adapter;
    @Nullable protected ArrayList<String> photos;
    @Nullable protected User user = UserSession.getUser();
    @Nullable protected View bgView, btnBack, btnDelete, btnSetAvatar;
    @Nullable protected UserApi userApi;
    /**
     * Collects what changed for the caller: type 1 with the deleted index, or type 2 after an
     * avatar change; a later action overwrites type.
     */
    @NonNull protected Intent resultData = new Intent();
    protected int curIndex;
    /**
     * Starts as the vertical offset from the intent; initViewPageLocation turns it into the
     * negative start translation, which is also the exit target and the divisor for the fade.
     */
    protected int locationY;
    private boolean isSupportSave, isSelfAlbum;
    private String blurImgUrl;
    private boolean needAnimator;

    /**
     * Static, so it is shared across instances; onDestroy resets it to null so no listener stays
     * referenced after the activity goes away.
     */
    private static OnPageChangeListener onPageChangeListener = null;

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_album);
        isSelfAlbum = getIntent().getBooleanExtra("isSelfAlbum", true);
        isSupportSave = getIntent().getBooleanExtra("isSupportSave", false);
        // The photo list must be supplied, since initLayout calls size() on it right away; missing
        // flags default to own album, no saving and animation on.
        photos = getIntent().getStringArrayListExtra("photos");
        blurImgUrl = getIntent().getStringExtra("blurImgUrl");
        curIndex = getIntent().getIntExtra("initIndex", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        needAnimator = getIntent().getBooleanExtra("needAnimator", true);
        userApi = new UserApi(context);
        initLayout();
    }

    public void setAvatar(View v) {
        // Only the user's own album can change the avatar, and the current avatar photo is
        // skipped; the request itself waits for confirm on dialog 2.
        if (isSelfAlbum && !photos.get(curIndex).equals(user.getImgUrl())) {
            ViewUtils.disableClickTemporarily(v);
            showDialog(2);
        }
    }

    private void setAvatar() {
        // The profile update sends the chosen album photo as the new avatar URL.
        User info = new User(user, user.getNick());
        info.setImgUrl(photos.get(curIndex));
        userApi.updateUser(info).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                super.onSuccess(apiResult);
                // Reloads the login user so refreshButton compares the page against the new avatar
                // URL, which fades the buttons out on this photo.
                user = UserSession.getUser();
                refreshButton();
                ToastManager.showRes(R.string.setAvatarSuccess);
                resultData.putExtra("type", 2);
            }
        });
    }

    public void delete(View v) {
        if (canDelete()) {
            ViewUtils.disableClickTemporarily(v);
            showDialog(1);
        }
    }

    /**
     * Same rule as setAvatar: the avatar photo cannot be deleted, so deletion is offered only for
     * other photos in the user's own album.
     */
    protected boolean canDelete() {
        return isSelfAlbum && !photos.get(curIndex).equals(user.getImgUrl());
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
        resultData.putExtra("type", 1);
        resultData.putExtra("index", deletePosition);
        ToastManager.showRes(R.string.deletePhotosSuccess);
        // Steps back one page, stopping at 0: deleting index 3 shows page 2, deleting index 0
        // stays on 0.
        curIndex = deletePosition - 1 < 0 ? 0 : deletePosition - 1;
        viewPager.setCurrentItem(curIndex);
        // After 300 ms the list is refilled from the login user's photos instead of dropping one
        // entry, so pager, adapter and indicator all read the same fresh list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                photos.clear();
                user = UserSession.getUser();
                photos.addAll(user.getPhotos());
                adapter.notifyDataSetChanged();
                indicator.setPagesCount(photos.size());
            }
        }, 300);
    }

    protected void initLayout() {
        bgView = findViewById(R.id.bgView);
        btnBack = findViewById(R.id.btnBack);
        btnDelete = findViewById(R.id.btnDelete);
        btnSetAvatar = findViewById(R.id.btnSetAvatar);
        indicator = (PagerIndicator) findViewById(R.id.indicator);
        // Indicator and pager both start at curIndex from the intent, and the adapter shares the
        // photos list, so in-place changes to it appear after notifyDataSetChanged.
        indicator.setPagesCount(photos.size());
        indicator.setCurIndex(curIndex);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new PhotosAdapter(context, viewPager, photos);
        adapter.setSupportZoom(true);
        adapter.setSupportSave(isSupportSave);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(curIndex);
        viewPager.setPageMargin(Utils.d2p(20));
        // Tapping any page closes the album the same way as the back key, including the result and
        // exit slide.
        adapter.setOnItemClickListener(new ViewPagerItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View pageView, int position) {
                onBackPressed();
            }
        });
        adapter.setBlurImgUrl(blurImgUrl);
        viewPager.addOnPageChangeListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page change updates curIndex, which all actions read, so delete and
                // set-avatar act on the visible photo.
                curIndex = position;
                indicator.setCurIndex(curIndex);
                refreshButton();
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChange(position);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onPageChangeListener = null;
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        if (needAnimator) {
            initViewPageLocation();
        } else {
            // Without animation the end state is applied at once: solid black backdrop and fully
            // opaque back button and indicator.
            bgView.setBackgroundColor(Color.BLACK);
            btnBack.setAlpha(1f);
            indicator.setAlpha(1f);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids match delete (1) and setAvatar(View) (2); confirming runs the matching
        // request, other ids fall back to the base class.
        return id == 1 ? new ConfirmDialog(context, R.string.deletePhotosConfirm) {
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                deletePhotos();
            }
        } : id == 2 ? new ConfirmDialog(context, R.string.setAvatarConfirm) {
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                setAvatar();
            }
        } : super.onCreateDialog(id);
    }

    protected void refreshButton() {
        if (isSelfAlbum) {
            ValueAnimator animator;
            // Both buttons fade together from the set-avatar button's current alpha: to 0 on the
            // avatar photo, to 1 elsewhere; nothing runs for other users' albums.
            if (photos.get(curIndex).equals(user.getImgUrl())) {
                animator = ValueAnimator.ofFloat(btnSetAvatar.getAlpha(), 0);
            } else {
                animator = ValueAnimator.ofFloat(btnSetAvatar.getAlpha(), 1);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    btnSetAvatar.setAlpha(value);
                    btnDelete.setAlpha(value);
                }
            });
            animator.start();
        }
    }

    protected void initViewPageLocation() {
        /* viewPager是一个正方形的，缩放比是宽度来算的，但是top的移动不能算上高度，所以需要减掉 */
        viewPager.setVisibility(View.INVISIBLE);
        // Example: locationY 400 with a pager 1080 wide and 1600 high gives 400 + 260 = 660, so
        // the pager starts at translation -660.
        locationY += (viewPager.getHeight() - viewPager.getWidth()) / 2;
        locationY = -locationY;
        viewPager.setTranslationY(locationY);
        // The pager stays invisible at its offset start for 100 ms, then becomes visible and
        // slides to 0 while the buttons fade in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setVisibility(View.VISIBLE);
                refreshButton();
                execViewPagerAnimator(0);
            }
        }, 100);
    }

    protected void execViewPagerAnimator(int end) {
        int start = (int) viewPager.getTranslationY();
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                viewPager.setTranslationY(value);
                // Fade tracks distance: a is 0 at locationY and 1 at 0, so with locationY -660 a
                // value of -330 gives half alpha.
                float a = 1 - (float) value / (float) locationY;
                int color = Utils.setColorAlpha(Color.BLACK, a);
                bgView.setBackgroundColor(color);
                btnBack.setAlpha(a);
                indicator.setAlpha(a);
            }
        });
        // Only the exit run, whose end is locationY, closes the activity when the slide ends; the
        // entry run ends at 0 and adds no listener.
        if (end == locationY) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finish();
                    clearTransition();
                }
            });
        }
        animator.start();
    }

    @Override
    public void onBackPressed() {
        // The result is set before either exit path so the caller gets resultData whether or not
        // the slide-out runs.
        setResult(RESULT_OK, resultData);
        if (needAnimator) {
            execViewPagerAnimator(locationY);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Adds the status bar height to the title bar's top padding and height so its content
        // clears the transparent bar.
        fitStatusBar(findViewById(R.id.viewTitle), 0);
    }

    public interface OnPageChangeListener {
        void onPageChange(int position);
    }
}
