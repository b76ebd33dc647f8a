/*
 * Shows the session user's current phone number with a leading +86 removed, and opens
 * PhoneBindActivity from onNext. The number is set in onStart, so it is read again each time the
 * screen becomes visible, including on return from the bind screen.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;

public class PhoneActivity extends BaseActivity {

    private TextView currentPhoneText;

    private void initViews() {
        currentPhoneText = (TextView) findViewById(R.id.tv_current_phone);
    }

    private void showCurrentPhone() {
        String curPhone = UserSession.getUser().getPhone();
        // A +86 number shows only its remaining digits, while a number with any other country code
        // is shown whole.
        if (curPhone.startsWith("+86")) {
            curPhone = curPhone.replace("+86", "");
        }

        currentPhoneText.setText(getString(R.string.tip_phone_current, curPhone));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    public void onNext(View view) {
        ViewUtils.disableClickTemporarily(view);

        startActivity(new Intent(activity, PhoneBindActivity.class));
        enterFromRight();
    }

    @Override
    protected void onStart() {
        super.onStart();
        showCurrentPhone();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
