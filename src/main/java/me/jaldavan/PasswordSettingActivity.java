/*
 * Sets a password during registration, or sets a new one when an auth code is passed in. Both
 * fields are validated locally, then the password is sent to the server with the auth code. On
 * success the modify flow shows a toast and goes back, while the registration flow continues to
 * EditRegInfoActivity. Each field gets a clear icon that appears only while it has text, and the
 * next button moves up with the soft keyboard.
 */
package me.jaldavan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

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

public class PasswordSettingActivity extends BaseActivity {
    private UserApi userApi;
    private String authCode;
    private String password;
    private String passwordAuth;
    private boolean isModifyPassword;

    View btnNext;
    EditText editPassWord;
    EditText editPassWordAuth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_password_setting);

        authCode = getIntent().getStringExtra("authCode");
        // A non-empty authCode selects modify mode. Without one the activity runs the registration
        // flow.
        isModifyPassword = StringUtils.isNotEmpty(authCode);

        userApi = new UserApi(mContext);
        initLayout();
    }

    private void initLayout() {
        btnNext = findViewById(R.id.btn_next);
        editPassWord = (EditText) findViewById(R.id.edit_pass_word);
        editPassWordAuth = (EditText) findViewById(R.id.edit_pass_word_auth);
        if (isModifyPassword) { // 修改密码时
            findViewById(R.id.tv_password_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_show_pass_word).setVisibility(View.GONE);
            editPassWord.setHint(R.string.hint_input_new_password);
        }

        addClearDrawableRightWatcher(editPassWord);
        addClearDrawableRightWatcher(editPassWordAuth);

        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                // Animates from the current offset to minus the keyboard height over 300 ms,
                // keeping the button above the keyboard. Because it starts from the current
                // offset, an interrupted animation carries on without a jump.
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), 0, 300);
            }
        });
    }

    void addClearDrawableRightWatcher(final EditText editText) {
        editText.setOnCompoundRightClickListener(new EditText.OnCompoundRightClickListener() {
            @Override
            public void onCompoundRightClick(EditText v) {
                // Clearing the text fires the watcher below, which then removes the clear icon.
                v.setText("");
            }
        });

        editText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable[] drawables = editText.getCompoundDrawables();
                // Index 2 is the right drawable, in left, top, right, bottom order. The drawables
                // are reset only when the text goes from empty to non-empty or back, not on every
                // keystroke.
                if (s.length() > 0 && drawables[2] == null) {
                    drawables[2] = getResources().getDrawable(R.mipmap.ic_clear);
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                } else if (s.length() == 0 && drawables[2] != null) {
                    drawables[2] = null;
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }
        });
    }

    public void nextStep(View v) {
        ViewUtils.preventMultipleClicks(v);

        password = editPassWord.getText().toString();
        // Each check stops the submit when it fails. The confirmation is compared only after the
        // password itself passes.
        if (!ValidateUtils.validatePassword(password)) {
            return;
        }
        passwordAuth = editPassWordAuth.getText().toString();
        if (!ValidateUtils.validatePasswordAuth(password, passwordAuth)) {
            return;
        }

        userApi.updatePassword(password, authCode).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                // Navigation happens before super.onComplete runs.
                if (isModifyPassword) { // 修改密码时
                    TopToast.make(R.string.succ_send).show();
                    // Goes through onBackPressed, so the clearTop routing there applies here as
                    // well.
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
        // With clearTop set, back opens RegActivity with the same flag and finishes this screen
        // instead of returning to the previous one. The back transition is applied in both cases.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(mContext, RegActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.title), statusBarH);
    }
}
