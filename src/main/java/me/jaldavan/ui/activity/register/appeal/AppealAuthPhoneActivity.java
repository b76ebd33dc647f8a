/*
 * Lets the user enter the phone number of the account to appeal, with an area code, and looks that
 * account up before moving on. The field is filled once from the session's saved number in
 * onStart. The area code picker answers through onActivityResult, which also changes the field's
 * length limit. Submitting, from the button or the keyboard's go action, checks the number and
 * calls checkAccount with area code and number joined. On success it passes the found user, the
 * typed number and the area code to AppealConfirmPhoneActivity.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AreaCodeActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;

public class AppealAuthPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private TextView areaCodeView;

    private String phone;
    /**
     * Starts as "+86". Both submit and onActivityResult compare against this exact string to
     * choose the phone check and the 11-character limit.
     */
    private String areaCode = "+86";

    private boolean phonePrefilled;

    /**
     * Changes the background of the frame around the phone field, which is the edit's parent view,
     * not the edit itself, and switches between the focused and default drawables as focus
     * changes.
     */
    private void updateInputBackground(View view, boolean hasFocus) {
        if (hasFocus) {
            ((View)(phoneEdit.getParent())).setBackgroundResource(R.drawable.bg_reg_edit_focused);
        } else {
            ((View)(phoneEdit.getParent())).setBackgroundResource(R.drawable.bg_edit_default);
        }
    }

    private void initViews() {
        setClickListeners(this, R.id.btn_submit);
        areaCodeView = (TextView) findViewById(R.id.btn_area_code);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        // The keyboard's go action runs the same submit path as the button, so both get the same
        // validation.
        KeyboardUtils.setGoAction(activity, phoneEdit, () -> submit());
        phoneEdit.setOnFocusChangeListener((view, hasFocus) -> updateInputBackground(view, hasFocus));
        ViewUtils.addClearButton(phoneEdit);
        areaCodeView.setText(areaCode);
    }

    private void submit() {
        phone = phoneEdit.getText().toString();
        // The second argument is true only when the area code is exactly "+86", which tells the
        // validator which rule to apply. If the check fails, nothing is sent.
        if (!ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        // The account is looked up by the full number. For example, "+86" and "13800000000" become
        // "+8613800000000".
        new UserApi(this).checkAccount(areaCode + phone).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                User user = (User) result.getParcelable("user");
                if (user == null) {
                    ToastManager.showError("操作异常，请稍后重试");
                }
                // The typed number and the area code go along as separate extras so later screens
                // can rebuild the old full number.
                Intent intent = new Intent(AppealAuthPhoneActivity.this,
                        AppealConfirmPhoneActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("oldPhone", phone);
                intent.putExtra("oldAreaCode", areaCode);
                startActivity(intent);
                enterFromRight();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal_auth;
    }

    @Override
    protected void initData(Bundle state) {
        initViews();
    }

    public void chooseAreaCode(View v) {
        ViewUtils.disableClickTemporarily(v);
        Intent intent = new Intent(activity, AreaCodeActivity.class);
        // onActivityResult checks for request code 1 to recognise the picker's answer.
        startActivityForResult(intent, 1);
        enterFromTop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The picker returns the chosen code in the "code" extra. It is shown at once and
                // decides the length rule below.
                areaCode = data.getStringExtra("code");
                areaCodeView.setText(areaCode);
                // For example, if the field holds 13 characters typed under another code and the
                // user picks "+86", the limit becomes 11, the first 11 characters are kept and the
                // cursor moves to the end. Any other code allows 20 characters and truncates
                // nothing.
                if ("+86".equals(areaCode)) {
                    phoneEdit.setMaxLength(11);
                    if (phoneEdit.length() > 11) {
                        phoneEdit.setText(phoneEdit.getText().subSequence(0, 11));
                        phoneEdit.setSelection(11);
                    }
                } else {
                    phoneEdit.setMaxLength(20);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts the saved phone number in only on the first onStart, so returning from another
        // screen (including the area code picker) keeps any edits.
        if (!phonePrefilled) {
            phonePrefilled = true;
            phoneEdit.setText(UserSession.getPhoneNumber());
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
