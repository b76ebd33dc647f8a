/*
 * Shows the nickname and photo of the account found by the phone lookup so the user can confirm it
 * is theirs. The user, the old phone and the old area code arrive as extras and are checked in
 * shouldAbortCreate. When the user confirms, they are passed on unchanged to
 * AppealSubmitPhoneActivity. Cancelling returns to the phone entry screen.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class AppealConfirmInfoActivity extends BaseActivity implements View.OnClickListener {

    private User user;
    private String oldPhone;
    private String oldAreaCode;

    private void initViews() {
        setClickListeners(this, R.id.btn_sure);
        setClickListeners(this, R.id.btn_cancel);
        TextView nickView = (TextView) findView(R.id.tv_nick);
        AdoreImageView photoView = (AdoreImageView) findView(R.id.iv_photo);
        nickView.setText(user.getNick());
        photoView.displayImage(user.getImgUrl());
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The extras are read here, before the layout is built, so initViews can use user
        // directly. Creation stops when the user is missing, the old phone is empty, or the area
        // code is null. An empty area code is allowed through.
        user = getIntent().getParcelableExtra("user");
        oldPhone = getIntent().getStringExtra("oldPhone");
        oldAreaCode = getIntent().getStringExtra("oldAreaCode");
        return user == null || TextUtils.isEmpty(oldPhone) || oldAreaCode == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal_confirm_info;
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
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel goes back to phone entry instead of one step back.
                intent = new Intent(activity, AppealAuthPhoneActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings back an AppealAuthPhoneActivity that is already
                // in the task and closes the screens above it. That instance has already done its
                // one-time prefill, so the number the user typed stays in the field.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                enterFromLeft();
                break;
            case R.id.btn_sure:
                // The same three extras are forwarded so the next screen can run the same checks.
                intent = new Intent(activity, AppealSubmitPhoneActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("oldPhone", oldPhone);
                intent.putExtra("oldAreaCode", oldAreaCode);
                startActivity(intent);
                enterFromRight();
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
