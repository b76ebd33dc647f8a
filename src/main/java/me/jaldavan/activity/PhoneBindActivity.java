/*
 * Runs the phone binding screen. The user enters a number and a verification code, and can ask for
 * the code by SMS or by voice call. Submitting sends the area code joined to the number, together
 * with the code, to UserApi.updatePhone. The chosen area code lives in `areaCode` and controls
 * number validation, the length needed to enable the SMS button, the maximum input length, and
 * whether the voice button is visible. AuthCodeTimer and VoiceAuthCodeTimer report countdown ticks
 * to listeners, which disable and relabel the two request buttons. A keyboard listener lifts the
 * next button above the soft input.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.service.AuthCodeTimer;
import me.jaldavan.service.VoiceAuthCodeTimer;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;

public class PhoneBindActivity extends BaseActivity {

    private UserApi userApi;
    private TextView btnNext;
    private TextView btnGetMsgCode;
    private TextView btnGetVoiceCode;

    private EditText editPhone;
    private EditText editAuthCode;
    private String authCode;
    private boolean msgCodeCounting;

    /**
     * Starts as "+86", so the voice button starts visible and the 11-character rule applies.
     * onActivityResult replaces it when the user picks another code.
     */
    private String areaCode = "+86";
    /**
     * Holds the number read on the last tap. The request callbacks read this field when they run,
     * not a copy taken at tap time.
     */
    private String phone;
    private TextView btnAreaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_phone_bind);
        userApi = new UserApi(mContext);
        initLayout();
        // Moves btnNext up by the keyboard height over 300 ms, and back to 0 when the keyboard
        // hides. Each animation starts from the current translationY, so a half-finished slide
        // carries on from where it stopped.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(btnNext, 1,
                        btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1,
                        btnNext.getTranslationY(), 0, 300);
            }
        });
    }

    private void initLayout() {
        btnNext = (TextView) findViewById(R.id.btnNext);
        btnAreaCode = (TextView) findViewById(R.id.btnAreaCode);
        editPhone = (EditText) findViewById(R.id.editPhone);
        editAuthCode = (EditText) findViewById(R.id.editAuthCode);
        btnGetMsgCode = (TextView) findViewById(R.id.btnGetMsgCode);
        btnGetVoiceCode = (TextView) findViewById(R.id.btnGetVoiceCode);

        // Runs once with the default area code before any picker result, so the button starts
        // visible.
        refreshBtnGetVoiceCode();
        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Swaps the background of the enclosing bar, not of the EditText, so the whole row
                // shows focus.
                if (hasFocus) {
                    ((View) editPhone.getParent()).setBackgroundResource(R.drawable.bg_edit_phone_bar_focus);
                } else {
                    ((View) editPhone.getParent()).setBackgroundResource(R.drawable.bg_edit_phone_bar);
                }
            }
        });
        editPhone.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the length on every edit. With "+86", 10 characters leave the SMS button
                // disabled and the 11th enables it. While a countdown is running the state is left
                // to the timer listener.
                refreshBtnGetMsgCodeState(s.length());
                super.onTextChanged(s, start, before, count);
            }
        });
        ViewUtils.addClearDrawableRightWatcher(editPhone);
        ViewUtils.addClearDrawableRightWatcher(editAuthCode);
        btnAreaCode.setText(areaCode);
        // Registered through a static setter on AuthCodeTimer. `num` is the seconds left: 42 shows
        // "42s" and disables the button, and 0 or less restores the label and enables it.
        AuthCodeTimer.setAuthCodeTimerListener(new AuthCodeTimer.AuthCodeTimerListener() {

            @Override
            public void onChange(int num, String phone) {
                msgCodeCounting = num > 0;
                if (btnGetMsgCode != null) {
                    if (num <= 0) {
                        btnGetMsgCode.setEnabled(true);
                        btnGetMsgCode.setText(R.string.button_get_authcode);
                    } else {
                        btnGetMsgCode.setEnabled(false);
                        btnGetMsgCode.setText(num + "s");
                    }
                }
            }
        });

        // For num 30 the label becomes the base text plus "（30s）". TextStyleBullet is applied from
        // index 7 to the end of that string, and the button stays disabled until num reaches 0.
        VoiceAuthCodeTimer.setAuthCodeTimerListener(new VoiceAuthCodeTimer.VoiceAuthCodeTimerListener() {

            @Override
            public void onChange(int num, String phone) {
                if (btnGetMsgCode != null) {
                    String btnText = getString(R.string.button_get_voice_auth_code);
                    if (num <= 0) {
                        btnGetVoiceCode.setEnabled(true);
                        btnGetVoiceCode.setText(btnText);
                    } else {
                        btnGetVoiceCode.setEnabled(false);
                        btnGetVoiceCode.setText(R.string.button_get_voice_auth_code);
                        SpannableString ss = new SpannableString(btnText + "（" + num + "s）");
                        ss.setSpan(new TextAppearanceSpan(mContext,
                                R.style.TextStyleBullet), 7, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        btnGetVoiceCode.setText(ss);
                    }
                }
            }
        });
    }

    /**
     * Needs at least 11 characters under "+86" and at least 6 under any other code. For example, a
     * 6-character number under "+1" enables the button and 5 characters do not.
     */
    private void refreshBtnGetMsgCodeState(int length) {
        if (msgCodeCounting) {
            return;
        }
        if ("+86".equals(areaCode)) {
            if (length >= 11) {
                btnGetMsgCode.setEnabled(true);
            } else {
                btnGetMsgCode.setEnabled(false);
            }
        } else {
            if (length >= 6) {
                btnGetMsgCode.setEnabled(true);
            } else {
                btnGetMsgCode.setEnabled(false);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so nearby views do not
     * shift when the area code changes.
     */
    private void refreshBtnGetVoiceCode() {
        btnGetVoiceCode.setVisibility("+86".equals(areaCode) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called from the layout's click handler. The number is checked first, with a flag that says
     * whether the area code is "+86", and only then the code. If either check fails, no request is
     * sent.
     */
    public void nextStep(View view) {
        ViewUtils.preventMultipleClicks(view);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            authCode = editAuthCode.getText().toString();
            if (ValidateUtils.validateAuthCode(authCode)) {
                // The area code and number are sent as one string, for example "+44" and
                // "12345678" become "+4412345678". On completion the screen shows a toast and
                // closes through onBackPressed, which also plays the back transition.
                userApi.updatePhone(areaCode + phone, authCode).exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        super.onComplete(apiResult);
                        TopToast.make(R.string.text_bind_phone_success).show();
                        onBackPressed();
                    }
                });
            }


        }
    }

    public void getMsgCode(View view) {
        ViewUtils.preventMultipleClicks(view);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            // The boolean selects SMS (false) or voice (true), and 3 is passed through as-is. The
            // countdown starts only in onComplete, so the button stays enabled until the request
            // finishes.
            userApi.getAuthCode(areaCode + phone, false, 3).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    AuthCodeTimer.startTimer(PhoneBindActivity.this, phone);
                    TopToast.make(R.string.toast_send_authcode).show();

                    super.onComplete(apiResult);
                }
            });
        }
    }

    /**
     * 获取语音验证码
     */
    public void getVoiceCode(View view) {
        ViewUtils.preventMultipleClicks(view);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            userApi.getAuthCode(areaCode + phone, true, 3).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    VoiceAuthCodeTimer.startTimer(PhoneBindActivity.this, phone);
                    TopToast.make(R.string.toast_send_voice_authcode).show();

                    super.onComplete(apiResult);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void onDestroy() {
        AuthCodeTimer.setAuthCodeTimerListener(null);
        VoiceAuthCodeTimer.setAuthCodeTimerListener(null);
        super.onDestroy();
    }

    public void chooseAreaCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(new Intent(mContext, AreaCodeActivity.class), 1);
        overridePendingTransitionBottomEnter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with request code 1 is handled, and the new code is read from the
        // "code" extra.
        if (resultCode == RESULT_OK && requestCode == 1) {
            areaCode = data.getStringExtra("code");
            btnAreaCode.setText(areaCode);
            if ("+86".equals(areaCode)) {
                // Switching to "+86" limits input to 11 characters. A 13-character entry is cut to
                // its first 11 with the cursor at the end. That setText also fires the text
                // watcher, which re-checks the SMS button under the new code.
                editPhone.setMaxLength(11);
                if (editPhone.length() > 11) {
                    editPhone.setText(editPhone.getText().subSequence(0, 11));
                    editPhone.setSelection(11);
                }
            } else {
                // Any other code allows up to 20 characters, and existing text is left unchanged.
                editPhone.setMaxLength(20);
            }
            refreshBtnGetVoiceCode();
            refreshBtnGetMsgCodeState(editPhone.length());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void transparentStatusBar(int statusBarHeight) {
        super.transparentStatusBar(statusBarHeight);
        // Adds the status bar height to the header's top padding and height, so the header content
        // sits below the transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.base_header),
                statusBarHeight);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
