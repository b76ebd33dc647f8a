/*
 * Lets the user type and confirm a new password and sends it through UserApi.updatePassword. The
 * "authCode" intent extra picks the mode. When it is empty, the screen is in modify mode: it hides
 * the tip views and uses the new-password hint. Otherwise the password is set using the code that
 * PhoneAuthActivity forwards. Each field shows a clear icon only while it holds text, and the next
 * button slides up with the soft keyboard. Validation runs before any request, and the request
 * stays in requestTasks until it finishes.
 */
package me.jaldavan.ui.activity.self;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.model.event.SignalEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.font.EditText;

public class PasswordSettingActivity extends BaseActivity {

    View nextButton;

    EditText passwordEdit;

    EditText confirmEdit;

    private UserApi userApi;
    private String authCode;
    /**
     * Set in initData before initViews runs, because initViews reads it.
     */
    private boolean isModify;

    /**
     * Runs when the right compound drawable is tapped. Emptying the text also fires the watcher
     * from bindClearButton, which then removes the clear icon.
     */
    private static void clearText(EditText editText) {
        editText.setText("");
    }

    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        confirmEdit = (EditText) findViewById(R.id.edit_password_auth);
        nextButton = findViewById(R.id.btn_next);

        // Modify mode hides the tip text and its line and swaps the password hint.
        if (isModify) {
            findViewById(R.id.tv_tip).setVisibility(View.GONE);
            findViewById(R.id.tv_tip_line).setVisibility(View.GONE);

            passwordEdit.setHint(R.string.hint_reg_new_password);
        }

        bindClearButton(passwordEdit);
        bindClearButton(confirmEdit);

        // The next button moves along axis 1 over 300 to minus the keyboard height, then back to 0
        // when the keyboard hides. Each animation starts from the button's current translation.
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                ViewUtils.animateTranslationAxis(nextButton,
                        1, nextButton.getTranslationY(), -height, 300);
            }

            @Override
            public void onKeyboardHidden() {
                ViewUtils.animateTranslationAxis(nextButton,
                        1, nextButton.getTranslationY(), 0, 300);
            }
        });

    }

    /**
     * Only the right slot changes: index 2 of getCompoundDrawables, which returns left, top,
     * right, bottom. The other three drawables are passed back unchanged.
     */
    void bindClearButton(final EditText editText) {
        editText.setOnCompoundRightClickListener(PasswordSettingActivity::clearText);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable[] drawables = editText.getCompoundDrawables();
                // The drawables are reset only when the text goes from empty to non-empty or back,
                // so typing more characters leaves them alone.
                if (s.length() > 0 && drawables[2] == null) {
                    drawables[2] = getResources().getDrawable(R.drawable.ic_reg_edit_clear);
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                        drawables[2], drawables[3]);
                } else if (s.length() == 0 && drawables[2] != null) {
                    drawables[2] = null;
                    editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                        drawables[2], drawables[3]);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_password_setting;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        authCode = getIntent().getStringExtra("authCode");
        // isModify follows StringUtils.isEmpty on the extra, while authCode itself goes to
        // updatePassword unchanged in both modes.
        isModify = StringUtils.isEmpty(authCode);
        userApi = new UserApi(activity);
        initViews();
    }

    /**
     * Two checks gate the request: first the password format, then that the confirmation matches.
     * If either fails, the method returns without sending anything.
     */
    public void nextStep(final View view) {
        ViewUtils.disableClickTemporarily(view);

        String password = passwordEdit.getText().toString();
        if (!ValidateUtils.validatePassword(password))
            return;

        String confirmPassword = confirmEdit.getText().toString();
        if (!ValidateUtils.validatePasswordAuth(password, confirmPassword))
            return;

        ApiTask task = userApi.updatePassword(password, authCode).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {

                // Both modes post a SignalEvent and give RESULT_OK to the caller; modify mode then
                // goes back, reset mode finishes.
                if (isModify) {
                    // 修改密码
                    org.greenrobot.eventbus.EventBus.getDefault().post(new SignalEvent());
                    PasswordSettingActivity.this.setResult(RESULT_OK);
                    PasswordSettingActivity.this.onBackPressed();
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new SignalEvent());
                    PasswordSettingActivity.this.setResult(RESULT_OK);
                    PasswordSettingActivity.this.finish();
                    PasswordSettingActivity.this.enterFromLeft();
                }

                super.onSuccess(result);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });

        // Kept in requestTasks while the request runs; the onFinish override removes it.
        requestTasks.add(task);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
