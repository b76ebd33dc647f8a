/*
 * Sets a password in one of two modes, chosen by the "authCode" extra. With a code it changes the
 * password: the labels are hidden and a new-password hint is used, and success shows a toast and
 * goes back. Without one it belongs to registration, and success moves on to EditRegInfoActivity.
 * nextStep validates both fields before calling updatePassword. With the clearTop extra, back
 * returns to RegActivity instead of popping the stack.
 */
package me.jaldavan.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;

/**
 * 设置密码
 */
public class PasswordSettingActivity extends BaseActivity {

    EditText editPassWord;
    EditText editPassWordAuth;
    View btnNext;

    private String password;
    private String passwordAuth;

    private UserApi userApi;
    private String authCode;
    /**
     * Decides the hint, the hidden labels and where a successful update leads.
     */
    private boolean isModifyPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.password_activity);
        authCode = getIntent().getStringExtra("authCode");
        // A null or empty authCode means the registration path.
        isModifyPassword = StringUtils.isNotEmpty(authCode);
        userApi = new UserApi(mContext);
        initLayout();
    }

    private void initLayout() {
        btnNext = findViewById(R.id.btn_next);
        editPassWord = (EditText) findViewById(R.id.et_pwd);
        editPassWordAuth = (EditText) findViewById(R.id.et_set_pwd);
        if (isModifyPassword) {
            findViewById(R.id.tv_password).setVisibility(View.GONE);
            findViewById(R.id.tv_resetPwd).setVisibility(View.GONE);
            editPassWord.setHint(R.string.hint_new_pwd);
        }

        addClearDrawableRightWatcher(editPassWord);
        addClearDrawableRightWatcher(editPassWordAuth);

        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                // Starts from the current offset rather than 0, so toggling the keyboard
                // mid-animation carries on smoothly; the button rises by the keyboard height and
                // returns to 0 when it hides.
                ViewUtils.translationAnimator(btnNext, ValueAnimator.RESTART, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, ValueAnimator.RESTART, btnNext.getTranslationY(), 0, 300);
            }
        });
    }

    /**
     * Makes the right compound drawable (index 2) a clear button. It appears when the text turns
     * non-empty and is removed when it turns empty. Tapping it sets empty text, which fires the
     * watcher and removes the icon. Drawables are reset only on those two transitions, not on
     * every keystroke.
     */
    void addClearDrawableRightWatcher(final EditText editText) {
        editText.setOnCompoundRightClickListener(new EditText.OnCompoundRightClickListener() {
            @Override
            public void onCompoundRightClick(EditText v) {
                v.setText("");
            }
        });
        editText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable[] drawables = editText.getCompoundDrawables();
                if (s.length() > 0 && drawables[2] == null) {
                    drawables[2] = getResources().getDrawable(R.drawable.ic_remove);
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                } else if (s.length() == 0 && drawables[2] != null) {
                    drawables[2] = null;
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }
        });
    }

    /**
     * 确认
     */
    public void nextStep(View view) {
        ViewUtils.preventMultipleClicks(view);
        password = editPassWord.getText().toString();
        // Each check ends the step on failure; the confirmation is compared only after the
        // password itself passes.
        if (!ValidateUtils.validatePassword(password))
            return;
        passwordAuth = editPassWordAuth.getText().toString();
        if (!ValidateUtils.validatePasswordAuth(password, passwordAuth))
            return;
        // authCode is passed as it is, so on the registration path it is null or empty.
        userApi.updatePassword(password, authCode)
                .exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        // Change mode goes back through onBackPressed, so clearTop still applies.
                        // Registration opens the next screen without finishing this one.
                        if (isModifyPassword) {
                            TopToast.make(R.string.updatePwd_success).show();
                            onBackPressed();
                        } else {
                            startActivity(new Intent(mContext, EditRegInfoActivity.class));
                            overridePendingTransitionEnter();
                        }
                        super.onComplete(apiResult);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With clearTop, RegActivity is restarted with the same flag and this screen finishes;
        // swipeBackMode returns 0 in that case.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent i = new Intent(mContext, RegActivity.class);
            i.putExtra("clearTop", true);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // 让布局向下移动(以状态栏高度移动)，防止内容被覆盖
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.root_layout), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return getIntent().getBooleanExtra("clearTop", false) ? 0
                : 1;
    }

}
