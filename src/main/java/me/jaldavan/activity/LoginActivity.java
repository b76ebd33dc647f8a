/*
 * Signs a user in with an area code, phone and password. nextStep validates the phone, with the
 * second check argument true only when the area code is +86, and then the password. It calls
 * loginByPassword with the area code and phone joined into one string, and on success routes by
 * registration step and finishes. The area code starts at +86 and changes only through
 * AreaCodeActivity's result, which also sets the phone field's length limit. A soft-input listener
 * raises the next button by the keyboard height and lowers it when the keyboard hides.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.font.EditText;

/**
 * @effect 登录
 */
public class LoginActivity extends BaseActivity {
    EditText editPhone;
    EditText editPassWord;

    View btnNext;
    TextView btnAreaCode;

    /**
     * Shown on btnAreaCode and prefixed to the phone at login, so a phone of 123 is sent as
     * +86123.
     */
    private String areaCode = "+86";
    private String phone;
    private String password;

    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(2130903086);
        userApi = new UserApi(mContext);
        initLayout();
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                // Moves the next button up by the keyboard height over 300 ms, starting from its
                // current offset so a move already under way continues; onSoftInputHidden moves it
                // back to 0 the same way.
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), 0.0F, 300);
            }
        });
    }

    private void initLayout() {
        btnNext = findViewById(R.id.btn_image);
        btnAreaCode = (TextView) findViewById(R.id.loginGuide_phoneCode);
        editPhone = (EditText) findViewById(R.id.loginGuide_phone);
        editPassWord = (EditText) findViewById(R.id.loginGuide_password);

        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The parent of the phone field switches between two background drawables as the
                // field gains or loses focus.
                if (hasFocus) {
                    ((View) editPhone.getParent()).setBackgroundResource(2130837599);
                } else {
                    ((View) editPhone.getParent()).setBackgroundResource(2130837598);
                }
            }
        });
        ViewUtils.addClearDrawableRightWatcher(editPhone);
        ViewUtils.addClearDrawableRightWatcher(editPassWord);

        btnAreaCode.setText(areaCode);
    }

    public void nextStep(View v) {
        ViewUtils.preventMultipleClicks(v);

        phone = editPhone.getText().toString();
        // A failed check returns without any login call; nothing in this method shows a message.
        if (!ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        password = editPassWord.getText().toString();
        if (!ValidateUtils.validatePassword(password)) {
            return;
        }

        userApi.loginByPassword(areaCode + phone, password).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // Same routing order as the launch screen: password, then profile info and image,
                // then ID card with payment, otherwise AuthIDActivity. The login screen then
                // finishes, so it is not left under the next screen.
                RegStep regStep = UserApi.getRegStep();
                User user = UserApi.getLoginUser();
                Intent intent;
                if (!regStep.isPassword()) {
                    intent = new Intent(LoginActivity.this.mContext, PasswordSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if (!regStep.isUpdateInfo() || StringUtils.isEmpty(user.getImgUrl())) {
                    intent = new Intent(LoginActivity.this.mContext, EditRegInfoActivity.class);
                } else if (regStep.isIdCard() && regStep.isPay()) {
                    intent = new Intent(LoginActivity.this.mContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent = new Intent(LoginActivity.this.mContext, AuthIDActivity.class);
                }
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
                LoginActivity.this.overridePendingTransitionEnter();
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
            }
        });
    }

    public void feedback(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, FeedBackActivity.class);
        startActivity(intent);
        overridePendingTransitionBottomEnter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    public void chooseAreaCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, AreaCodeActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransitionBottomEnter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the area code picker started by chooseAreaCode, is handled; its
        // result carries the chosen code under "code".
        if (resultCode == RESULT_OK && requestCode == 1) {
            areaCode = data.getStringExtra("code");
            btnAreaCode.setText(areaCode);

            // For +86 the phone field is limited to 11 characters, and longer existing text is cut
            // to its first 11 with the cursor at the end, so 13 typed digits keep the first 11.
            // Any other code allows 20 characters and keeps the text as it is.
            if ("+86".equals(areaCode)) {
                editPhone.setMaxLength(11);
                if (editPhone.length() > 11) {
                    editPhone.setText(editPhone.getText().subSequence(0, 11));
                    editPhone.setSelection(11);
                }
            } else {
                editPhone.setMaxLength(20);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(2131624048), statusBarH);
    }
}
