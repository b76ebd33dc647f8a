/*
 * Signs in with a phone number and password. The user picks an area code on AreaCodeActivity,
 * nextStep validates the input and sends the login request, and LoginPasswordCallback handles the
 * reply. areaCode is shared state that drives both phone validation and the length cap of the
 * phone field. The activity also registers with ForegroundWatcher and closes itself when an
 * ExitAppEvent arrives on the event bus.
 */
package me.jaldavan.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.util.IdCardValidator;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.watcher.ForegroundWatcher;
import me.jaldavan.view.font.EditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    TextView areaCodeView;

    EditText phoneEdit;

    EditText passwordEdit;

    View nextButton;

    private AccountApi userApi;

    private String phone;

    private String password;

    /**
     * Defaults to +86. onActivityResult replaces it with the code the picker returns.
     */
    private String areaCode = "+86";

    private void initViews() {
        nextButton = findViewById(R.id.btn_next);
        areaCodeView = (TextView) findViewById(R.id.btn_area_code);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        phoneEdit.setOnFocusChangeListener(new LoginFocusListener(this));
        ViewUtils.hideKeyboard(phoneEdit);
        ViewUtils.hideKeyboard(passwordEdit);
        areaCodeView.setText(areaCode);
    }

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
        ViewUtils.applyStatusBarPadding(findViewById(R.id.title_bar), statusBarHeight);
    }

    public void chooseAreaCode(View v) {
        ViewUtils.hideKeyboard(v);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(new Intent(context, AreaCodeActivity.class), 1);
        animateEnter();
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    public void feedback(View v) {
        ViewUtils.hideKeyboard(v);
        startActivity(new Intent(context, FeedBackActivity.class));
        animateEnter();
    }

    public void nextStep(View v) {
        ViewUtils.hideKeyboard(v);
        phone = phoneEdit.getText().toString();
        // Validation is strict for +86 numbers and relaxed for other codes. A failed check just
        // returns, so nothing is sent.
        if (!IdCardValidator.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        password = passwordEdit.getText().toString();
        if (!IdCardValidator.validatePassword(password)) {
            return;
        }
        // The area code is prefixed to the digits, so +86 with an 11-digit number becomes a
        // 14-character account string.
        userApi.login(areaCode + phone, password).enqueue(new LoginPasswordCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            areaCode = data.getStringExtra("code");
            areaCodeView.setText(areaCode);
            if ("+86".equals(areaCode)) {
                // Switching to +86 caps the field at 11 characters. Longer text typed under
                // another code is cut, and the cursor moves to the new end. Other codes allow up
                // to 20 characters.
                phoneEdit.setMaxLength(11);
                if (phoneEdit.length() > 11) {
                    phoneEdit.setText(phoneEdit.getText().subSequence(0, 11));
                    phoneEdit.setSelection(11);
                }
            } else {
                phoneEdit.setMaxLength(20);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateBackFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayMode(23);
        setContentView(R.layout.activity_login);
        userApi = new AccountApi(context);
        initViews();
        ForegroundWatcher.watch(this, new LoginStatusCallback(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitApp(ExitAppEvent event){
        finish();
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }
}
