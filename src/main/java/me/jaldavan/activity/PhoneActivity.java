/*
 * Shows the logged-in user's current phone number and opens PhoneBindActivity to change it. The
 * number is read again in onRestart, so returning from the binding screen shows the updated value.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.UserApi;
import me.jaldavan.util.ViewUtils;

/**
 * 修改绑定手机号第一步
 */
public class PhoneActivity extends BaseActivity
{
    private TextView tvPhoneCurrent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_phone);

        initLayout();
    }

    private void initLayout()
    {
        tvPhoneCurrent    = (TextView) findViewById(R.id.tv_phone_current);
        refreshPhone();
    }

    @Override
    protected void onRestart() {
        refreshPhone();
        super.onRestart();
    }

    /**
     * Strips every "+86" from the stored number before showing it. For example, "+8613800000000"
     * is shown as "13800000000"; numbers with other prefixes are shown as stored.
     */
    private void refreshPhone() {
        String telphone = UserApi.getLoginUser().getPhone();
        if (telphone.startsWith("+86")) {
            telphone = telphone.replace("+86", "");
        }
        tvPhoneCurrent.setText(getString(R.string.phone_current, telphone));
    }

    public void onNext(View v){
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, PhoneBindActivity.class);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    /**
     * The header grows by the status bar height so its content sits below the transparent status
     * bar.
     */
    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_header), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
