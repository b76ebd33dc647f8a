/*
 * Shows the old phone number in masked form and asks whether the user can still use it. Choosing
 * sure opens a tip dialog whose confirm button returns to RegActivity to log in with a
 * verification code. Choosing cancel opens a dialog that explains who the appeal is for, and its
 * confirm button moves on to AppealConfirmInfoActivity. That step carries the same user, old phone
 * and old area code extras that shouldAbortCreate checked.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.dialog.AgreementDialog;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.font.TextView;

public class AppealConfirmPhoneActivity extends BaseActivity implements View.OnClickListener {

    private User user;
    private String oldPhone;
    private String oldAreaCode;

    private void initViews() {
        ((TextView)findViewById(R.id.tv_subtitle)).setText(StringUtils.maskPhone(oldPhone));
        setClickListeners(this, R.id.btn_sure);
        setClickListeners(this, R.id.btn_cancel);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Each extra must be present, just as on the next screen, so one missing value stops
        // creation before any view is touched.
        user = getIntent().getParcelableExtra("user");
        oldPhone = getIntent().getStringExtra("oldPhone");
        oldAreaCode = getIntent().getStringExtra("oldAreaCode");
        return user == null || TextUtils.isEmpty(oldPhone) || oldAreaCode == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal_confirm_phone;
    }

    @Override
    protected void initData(Bundle state) {
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The dialog says the appeal is only for registered users who changed their phone
                // number and cannot get a login code on the old one, or who forgot their password.
                // Only its confirm button moves the flow forward.
                new AgreementDialog(this, "更换账号", "开始申诉",
                        "只适用于已注册Adore，因更换手机号而无法通过原手机验证码登录，" +
                                "及忘记Adore密码的用户") {

                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        Intent intent = new Intent(AppealConfirmPhoneActivity.this,
                                AppealConfirmInfoActivity.class);
                        // These fields were checked at creation, so the next screen's identical
                        // check passes.
                        intent.putExtra("user", user);
                        intent.putExtra("oldPhone", oldPhone);
                        intent.putExtra("oldAreaCode", oldAreaCode);
                        startActivity(intent);
                        enterFromRight();
                    }
                }.show();
                break;
            case R.id.btn_sure:
                new TipDialog(this,
                        "返回登录页，通过手机验证码即可直接登录", "去登录", null) {
                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        Intent intent = new Intent(AppealConfirmPhoneActivity.this.activity, RegActivity.class);
                        // SINGLE_TOP with CLEAR_TOP returns to a RegActivity already in the task
                        // and closes the appeal screens above it, so the user goes straight back
                        // to login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AppealConfirmPhoneActivity.this.activity.startActivity(intent);
                        enterFromLeft();
                    }
                }.show();
                break;
        }
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
