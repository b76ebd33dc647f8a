/*
 * Registers a new account by phone. The user picks an area code, requests a text or voice
 * verification code, and submits the code with the number, and RegSubmitCallback handles the
 * reply. areaCode is shared state that sets how long a number must be, the length cap of the field
 * and whether the voice button shows. Code countdowns come from AuthCodeTimer and
 * VoiceAuthCodeTimer, which are handed callbacks holding this activity. The activity finishes on
 * an ExitAppEvent.
 */
package me.jaldavan.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.activity.HomeActivity;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.service.AuthCodeTimer;
import me.jaldavan.service.VoiceAuthCodeTimer;
import me.jaldavan.util.IdCardValidator;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.watcher.ForegroundWatcher;
import me.jaldavan.view.font.EditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegActivity extends BaseActivity {

    private AccountApi userApi;

    ViewGroup bottomLayout;

    EditText phoneEdit;

    private EditText authCodeEdit;

    TextView msgCodeButton;

    TextView voiceCodeButton;

    private TextView areaCodeView;

    /**
     * Starts as +86. It changes only through a result from AreaCodeActivity with request code 1.
     */
    private String areaCode = "+86";

    String phone;

    private String authCode;

    /**
     * Enables the text-code button based on the typed length: +86 needs at least 11 characters,
     * and any other code at least 6. So 8 characters enable it under another code but not under
     * +86.
     */
    final void updateGetCodeButton(int phoneLength) {
        if ("+86".equals(areaCode)) {
            if (phoneLength >= 11) {
                msgCodeButton.setEnabled(true);
            } else {
                msgCodeButton.setEnabled(false);
            }
        } else {
            if (phoneLength >= 6) msgCodeButton.setEnabled(true);
            else msgCodeButton.setEnabled(false);
        }
    }

    private void initViews() {
        areaCodeView = (TextView) findViewById(R.id.btn_area_code);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        authCodeEdit = (EditText) findViewById(R.id.edit_auth_code);
        msgCodeButton = (TextView) findViewById(R.id.btn_get_msg_code);
        voiceCodeButton = (TextView) findViewById(R.id.btn_get_voice_code);
        // Must follow the findViewById calls, since it reads voiceCodeButton.
        updateVoiceButtonVisibility();
        phoneEdit.setOnFocusChangeListener(new RegFocusListener(this));
        phoneEdit.addTextChangedListener(new PhoneTextWatcher(this));
        ViewUtils.hideKeyboard(phoneEdit);
        ViewUtils.hideKeyboard(authCodeEdit);
        areaCodeView.setText(areaCode);
        AuthCodeTimer.setCallback(new AuthCodeCallback(this));
        VoiceAuthCodeTimer.setCallback(new VoiceCodeCallback(this));
    }

    // voice codes are only offered for +86 numbers
    private void updateVoiceButtonVisibility() {
        // INVISIBLE keeps the space of the button in the layout, so switching codes does not shift
        // the views around it.
        voiceCodeButton.setVisibility("+86".equals(areaCode) ? View.VISIBLE : View.INVISIBLE);
    }

    public void agreement(View v) {
        ViewUtils.hideKeyboard(v);
        startActivity(new Intent(context, AgreementActivity.class));
        animateEnter();
    }

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
        ViewUtils.applyStatusBarPadding(findViewById(R.id.title_bar), statusBarHeight);
    }

    public void chooseAreaCode(View v) {
        ViewUtils.hideKeyboard(v);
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

    public void getMsgCode(View v) {
        ViewUtils.hideKeyboard(v);
        phone = phoneEdit.getText().toString();
        if (!IdCardValidator.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        // Same request as getVoiceCode except for the second argument, which is false here for a
        // text code. Both pass 1 as the last argument.
        userApi.sendCode(areaCode + phone, false, 1)
                .enqueue(new MsgCodeCallback(this));
    }

    public void getVoiceCode(View v) {
        ViewUtils.hideKeyboard(v);
        phone = phoneEdit.getText().toString();
        if (!IdCardValidator.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        userApi.sendCode(areaCode + phone, true, 1)
                .enqueue(new VoiceCodeRequestCallback(this));
    }

    public void nextStep(View v) {
        ViewUtils.hideKeyboard(v);
        // The number and code are checked in that order, and a failed check sends nothing. The
        // request carries the area code prefixed to the digits.
        phone = phoneEdit.getText().toString();
        if (!IdCardValidator.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }
        authCode = authCodeEdit.getText().toString();
        if (!IdCardValidator.validateCode(authCode)) {
            return;
        }
        userApi.verifyCode(areaCode + phone, authCode)
                .enqueue(new RegSubmitCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            areaCode = data.getStringExtra("code");
            areaCodeView.setText(areaCode);
            // Under +86 the field is capped at 11 characters, and longer text is cut with the
            // cursor moved to its end. Other codes allow 20. The voice button is refreshed last,
            // once areaCode is set.
            if ("+86".equals(areaCode)) {
                phoneEdit.setMaxLength(11);
                if (phoneEdit.length() > 11) {
                    phoneEdit.setText(phoneEdit.getText().subSequence(0, 11));
                    phoneEdit.setSelection(11);
                }
            } else {
                phoneEdit.setMaxLength(20);
            }
            updateVoiceButtonVisibility();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When opened with clearTop, back returns to HomeActivity, reusing it if it is on top, and
        // passes clearTop on instead of popping to the previous screen.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else {
            super.onBackPressed();
            animateBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDisplayMode(23);
        setContentView(R.layout.activity_reg);
        userApi = new AccountApi(context);
        initViews();
        ForegroundWatcher.watch(this, new RegStatusCallback(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitApp(ExitAppEvent event){
        finish();
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    public void toLogin(View v) {
        ViewUtils.hideKeyboard(v);
        // This screen is not finished, so it stays in the back stack under LoginActivity.
        startActivity(new Intent(context, LoginActivity.class));
        animateForward();
    }
}
