/*
 * Shows the logged-in user's phone number and opens PhoneBindActivity to change it. The number is
 * read again in onRestart, so a newly bound number appears on return.
 */
package me.jaldavan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.api.UserApi;
import me.jaldavan.util.ViewUtils;

public class PhoneActivity extends BaseActivity {

    private TextView tvPhoneCurrent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_phone);
        initLayout();
    }

    private void initLayout() {
        tvPhoneCurrent = (TextView) findViewById(R.id.tv_phone_current);
        refreshPhone();
    }

    @Override
    protected void onRestart() {
        refreshPhone();
        super.onRestart();
    }

    private void refreshPhone() {
        String phone = UserApi.getLoginUser().getPhone();
        // Removes the +86 text for display, so "+86123" becomes "123". Numbers that do not start
        // with +86 are shown unchanged.
        if (phone.startsWith("+86")) {
            phone = phone.replace("+86", "");
        }
        tvPhoneCurrent.setText(getString(R.string.phone_current_format, phone));
    }

    public void onNext(View v) {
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

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.title), statusBarH);
    }
}
