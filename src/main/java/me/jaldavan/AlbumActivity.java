/*
 * Shows a full-screen, swipeable pager of photo URLs passed in through intent extras. For the
 * user's own album it offers deleting a photo or making it the avatar, each behind a confirm
 * dialog that calls UserApi and records the outcome in resultData. resultData is returned whenever
 * the screen is left with back. When needAnimator is set, the pager slides in from a vertical
 * offset derived from "locationY" and slides back out before finishing, fading the background and
 * controls in step. A static listener, cleared in onDestroy, is told of every page selection.
 */
package me.jaldavan;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import me.jaldavan.adapter.PhotosAdapter;
import me.jaldavan.adapter.RecyclerPageAdapter;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseAnimatorListener;
import me.jaldavan.util.helper.BaseOnPageChangeListener;
import me.jaldavan.view.CircleIndicator;
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.TopToast;

/**
 * @packageName me.jaldavan
 * @className: AlbumActivity
 */
public class AlbumActivity extends BaseActivity {

    /**
     * Static, so it must be set through setOnPageChangeListener before or while the album is open;
     * onDestroy drops it, so each opening needs it set again.
     */
    private static OnPageChangeListener onPageChangeListener = null;

    /**
     * Read once at construction and re-read after each server change, because refreshButton and
     * the click guards compare the current photo with this user's avatar URL.
     */
    private User user = UserApi.getLoginUser();
    private UserApi userApi;

    private View bgView;
    private View btnBack;
    private ViewPager viewPager;
    private PhotosAdapter adapter;
    private CircleIndicator indicator;

    private boolean isSelfAlbum;
    private View btnDelete, btnSetAvatar;

    private int curIndex;
    private ArrayList<String> photos;
    private String blurImgUrl;

    /**
     * Collects the outcome extras: "type" holds the last completed operation (1 delete, 2 set
     * avatar), and "index" is written only by a delete.
     */
    private Intent resultData = new Intent();
    /**
     * Starts as the "locationY" extra; initViewPageLocation turns it into the negative start
     * translation, which then serves both as the exit target and as the divisor for the fade.
     */
    private int locationY;
    private boolean needAnimator;
    private boolean isSupportSave;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);
        isSelfAlbum = getIntent().getBooleanExtra("isSelfAlbum", true);
        isSupportSave = getIntent().getBooleanExtra("isSupportSave", false);
        photos = getIntent().getStringArrayListExtra("photos");
        blurImgUrl = getIntent().getStringExtra("blurImgUrl");
        curIndex = getIntent().getIntExtra("initIndex", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        needAnimator = getIntent().getBooleanExtra("needAnimator", true);
        userApi = new UserApi(mContext);

        initLayout();
    }

    /** 设置头像 */
    public void setAvatar(View v) {
        // Acts only on the user's own album and only when the shown photo is not already the
        // avatar; showDialog(2) leads to onCreateDialog, whose confirm calls the private
        // setAvatar.
        if (isSelfAlbum && !photos.get(curIndex).equals(user.getImgUrl())) {
            ViewUtils.preventMultipleClicks(v);
            showDialog(2);
        }
    }

    private void setAvatar() {
        userApi.setAvatar(photos.get(curIndex)).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // Reloads the login user so refreshButton sees the new avatar URL, which fades the
                // buttons out for the current photo.
                user = UserApi.getLoginUser();
                refreshButton();
                TopToast.make(R.string.update_success).show();
                resultData.putExtra("type", 2);
            }
        });
    }

    public void delete(View v) {
        // Uses the same guard as setAvatar(View); dialog id 1 confirms into deletePhotos.
        if (isSelfAlbum && !photos.get(curIndex).equals(user.getImgUrl())) {
            ViewUtils.preventMultipleClicks(v);
            showDialog(1);
        }
    }

    /** 删除相片 */
    private void deletePhotos() {
        final int deleteIndex = curIndex;
        userApi.deletePhotos(photos.get(deleteIndex)).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                resultData.putExtra("type", 1);
                resultData.putExtra("index", deleteIndex);
                TopToast.make(R.string.album_delete_success).show();

                // Moves to the previous page (or stays on the first) before the list is rebuilt, so
                // the pager does not sit on the removed position.
                curIndex = Math.max(deleteIndex - 1, 0);
                viewPager.setCurrentItem(curIndex);

                // The 300 ms delay lets the page change run before the data set is replaced.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // photos is the list handed to PhotosAdapter, so it is refilled in place
                        // from the reloaded user before notifying the adapter and resizing the
                        // indicator.
                        photos.clear();
                        user = UserApi.getLoginUser();
                        photos.addAll(user.getPhotos());
                        adapter.notifyDataSetChanged();
                        indicator.setPagesCount(photos.size());
                    }
                }, 300);
            }
        });
    }

    private void initLayout() {
        bgView = findViewById(R.id.bgView);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        btnBack = findViewById(R.id.btn_back);
        btnDelete = findViewById(R.id.btn_delete);
        btnSetAvatar = findViewById(R.id.btn_set_avatar);

        // Seeds the indicator from the extras before any page change fires.
        indicator.setPagesCount(photos.size());
        indicator.setCurIndex(curIndex);

        viewPager = (ViewPager) findViewById(R.id.view_page);
        adapter = new PhotosAdapter(mContext, viewPager, photos);
        adapter.setSupportZoom(true);
        adapter.setSupportSave(isSupportSave);
        viewPager.setAdapter(adapter);
        // 初始化界面
        viewPager.setCurrentItem(curIndex);
        viewPager.setPageMargin(Utils.d2p(20));
        // Tapping a page goes through onBackPressed, so the result is set and the exit animation
        // runs just as with the back key.
        adapter.setOnPageClickListener(new RecyclerPageAdapter.OnPageClickListener() {
            @Override
            public void onClick(View pageView, int position) {
                onBackPressed();
            }
        });
        adapter.setBlurImgUrl(blurImgUrl);

        viewPager.addOnPageChangeListener(new BaseOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every action reads photos.get(curIndex), so this keeps them pointed at the
                // visible page.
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
    protected void onWindowVisible() {
        super.onWindowVisible();
        // Without the slide-in, the background and controls are shown at full strength at once.
        if (needAnimator) {
            initViewPageLocation();
        } else {
            bgView.setBackgroundColor(Color.BLACK);
            btnBack.setAlpha(1);
            indicator.setAlpha(1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 1 and 2 come from delete and setAvatar; any other id goes to the base class.
        if (id == 1) {
            return new ConfirmDialog(mContext, R.string.album_delete_confirm) {
                @Override
                public void onConfirm(View v) {
                    super.onConfirm(v);
                    deletePhotos();
                }
            };
        } else if (id == 2) {
            return new ConfirmDialog(mContext, R.string.album_set_avatar_confirm) {
                @Override
                public void onConfirm(View v) {
                    super.onConfirm(v);
                    setAvatar();
                }
            };
        }
        return super.onCreateDialog(id);
    }

    private void refreshButton() {
        // Another user's album never changes the button alpha here.
        if (isSelfAlbum) {
            ValueAnimator valueAnimator;
            // Both buttons fade together toward 0 when the current photo is the avatar and toward
            // 1 otherwise, starting from btnSetAvatar's present alpha. While faded they still take
            // clicks, but the guards in delete and setAvatar ignore them.
            if (photos.get(curIndex).equals(user.getImgUrl())) {
                valueAnimator = ValueAnimator.ofFloat(btnSetAvatar.getAlpha(), 0);
            } else {
                valueAnimator = ValueAnimator.ofFloat(btnSetAvatar.getAlpha(), 1);
            }
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    btnSetAvatar.setAlpha(value);
                    btnDelete.setAlpha(value);
                }
            });
            valueAnimator.start();
        }
    }

    private void initViewPageLocation() {
        viewPager.setVisibility(View.INVISIBLE);
        // Example: locationY 400, pager 1200 high and 720 wide gives 400 + (1200 - 720) / 2 = 640.
        // That is negated to -640, shifting the pager up by 640 px as the start position.
        locationY = locationY + (viewPager.getHeight() - viewPager.getWidth()) / 2;
        locationY = -locationY;
        viewPager.setTranslationY(locationY);

        // The pager stays hidden at its offset for 100 ms, then appears and animates back to
        // translation 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setVisibility(View.VISIBLE);
                refreshButton();
                execViewPagerAnimator(0);
            }
        }, 100);
    }

    private void execViewPagerAnimator(int target) {
        int start = (int) viewPager.getTranslationY();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, target);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int) animation.getAnimatedValue();
                viewPager.setTranslationY(y);
                // 更新背景透明度
                float alpha = 1.0f - y * 1.0f / locationY;
                int color = Utils.setColorAlpha(Color.BLACK, alpha);
                bgView.setBackgroundColor(color);
                btnBack.setAlpha(alpha);
                indicator.setAlpha(alpha);
            }
        });
        // Only the exit run, whose target is locationY, finishes the activity when it ends. The
        // slide-in to 0 does not.
        if (target == locationY) {
            valueAnimator.addListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finish();
                    clearOverridePendingTransition();
                }
            });
        }
        valueAnimator.start();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the exit animation because finish() happens later, in the
        // animation's end listener.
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
        // Pushes the top bar below the status bar by padding it and growing its height.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.top_layout), statusBarH);
    }

    /**
     * Receives the position of each page selected in the album pager.
     */
    public interface OnPageChangeListener {
        void onPageChange(int position);
    }

    /**
     * Stores the listener statically, so it applies to the next or current AlbumActivity until
     * that activity is destroyed.
     */
    public static void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }
}
