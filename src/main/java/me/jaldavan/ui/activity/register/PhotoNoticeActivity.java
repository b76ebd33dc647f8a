/*
 * Shows a fixed notice layout with no data loading, skips the registration check, and plays a
 * left-side transition when the user goes back.
 */
package me.jaldavan.ui.activity.register;

import android.os.Bundle;
import android.support.annotation.Nullable;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;

@Deprecated
public class PhotoNoticeActivity extends BaseActivity {

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_notice;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }
}
