/*
 * Shows a static notice screen from activity_photo_notice, with the title bar padded below the
 * status bar. Swipe-back is off, so the back key, which also plays the closing animation, is the
 * way out.
 */
package me.jaldavan.activity.register;

import android.os.Bundle;
import android.support.annotation.Nullable;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;

public class PhotoNoticeActivity extends BaseActivity {

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
        ViewUtils.applyStatusBarPadding(findViewById(R.id.title_bar), statusBarHeight);
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateBackFinish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayMode(23);
        setContentView(R.layout.activity_photo_notice);
    }
}
