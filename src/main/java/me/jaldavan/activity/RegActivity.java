/*
 * Drives phone sign-in during registration. The user picks an area code, types a number, asks for
 * an SMS or voice code, then submits the code, and the activity routes to whichever registration
 * step is still unfinished. The areaCode field is shared state: the send-button rule, the
 * voice-button visibility, phone validation and every request all read it, and only
 * onActivityResult changes it. Countdown timers report through static listeners registered in
 * initLayout, and those listeners toggle the two send buttons.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.service.AuthCodeTimer;
import me.jaldavan.service.VoiceAuthCodeTimer;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;

/** 注册 */
public class RegActivity extends BaseActivity {

    private ViewGroup layoutBottom;
    private EditText editPhone;
    private EditText editAuthCode;
    private TextView btnGetMsgCode;
    private TextView btnGetVoiceCode;
    private TextView btnAreaCode;

    private UserApi userApi;

    /**
     * Defaults to +86. Only +86 gets the 11-character cap, the 11-character send threshold and the
     * voice-code button; any other code switches to the looser rules.
     */
    private String areaCode = "+86";
    private boolean msgCodeCounting;
    private String phone, authCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(23);

        setContentView(R.layout.activity_reg);
        userApi = new UserApi(mContext);

        initLayout();

        // Slides the bottom layout up by the keyboard height when the soft input appears and back
        // to 0 when it hides, each over 300 ms. Each slide starts from the current offset, so an
        // interrupted animation continues without a jump.
        SoftInputListenerHelper.setListener(RegActivity.this, new SoftInputListenerHelper.SoftInputListener() {

            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(layoutBottom, 1, layoutBottom.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(layoutBottom, 1, layoutBottom.getTranslationY(), 0, 300);
            }
        });
    }

    private void initLayout() {
        btnAreaCode = (TextView) findViewById(R.id.btn_area_code);

        layoutBottom = (ViewGroup) findViewById(R.id.layout_bottom);

        editPhone = (EditText) findViewById(R.id.edit_phone);
        editAuthCode = (EditText) findViewById(R.id.edit_sure_auth_code);
        btnGetMsgCode = (TextView) findViewById(R.id.btn_register_send_msg);
        btnGetVoiceCode = (TextView) findViewById(R.id.btn_register_send_voice);

        // Must run after the view lookups above; it hides the voice button unless the current area
        // code is +86.
        refreshBtnGetVoiceCode();

        // Swaps the row background behind the phone field on focus change; it is the parent view
        // that changes, not the field itself.
        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((View) editPhone.getParent()).setBackgroundResource(R.drawable.edit_text_item_bg_normal);
                } else {
                    ((View) editPhone.getParent()).setBackgroundResource(R.drawable.edit_text_item_bg_empty);
                }
            }
        });

        editPhone.addTextChangedListener(new BaseTextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the SMS button on every edit from the new text length, so the
                // button follows typing and deleting.
                refreshBtnGetMsgCodeState(s.length());
                super.onTextChanged(s, start, before, count);
            }
        });

        ViewUtils.addClearDrawableRightWatcher(editPhone);
        ViewUtils.addClearDrawableRightWatcher(editAuthCode);

        btnAreaCode.setText(areaCode);

        // The timer keeps a single static listener, so registering here replaces any earlier one.
        // num is the seconds left: at 0 or below the button is re-enabled with its normal label,
        // otherwise it stays disabled and shows the count, such as 42s.
        AuthCodeTimer.setAuthCodeTimerListener(new AuthCodeTimer.AuthCodeTimerListener() {
            @Override public void onChange(int num, String phone) {
                msgCodeCounting = num > 0;
                if (btnGetMsgCode != null) {
                    if (num <= 0) {
                        btnGetMsgCode.setEnabled(true);
                        btnGetMsgCode.setText(R.string.btn_send_msg);
                    } else {
                        btnGetMsgCode.setEnabled(false);
                        btnGetMsgCode.setText(num + "s");
                    }
                }
            }
        });

        // Same pattern for the voice timer, except the countdown is appended in full-width
        // parentheses after the label and that tail is restyled with a smaller text appearance.
        VoiceAuthCodeTimer.setAuthCodeTimerListener(new VoiceAuthCodeTimer.VoiceAuthCodeTimerListener() {

            @Override public void onChange(int num, String phone) {
                if (btnGetMsgCode != null) {
                    String btnText = getString(R.string.btn_send_voice);
                    if (num <= 0) {
                        btnGetVoiceCode.setEnabled(true);
                        btnGetVoiceCode.setText(btnText);
                    } else {
                        btnGetVoiceCode.setEnabled(false);
                        btnGetVoiceCode.setText(R.string.btn_send_voice);

                        SpannableString ss = new SpannableString(btnText + "（" + num + "s）");
                        ss.setSpan(new TextAppearanceSpan(mContext, R.style.Subrip3_Small), 7, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        btnGetVoiceCode.setText(ss);
                    }
                }
            }
        });
    }

    /**
     * Enables the SMS button only once the typed length reaches the threshold for the area code:
     * 11 for +86, 6 for any other. For example, 10 characters stay disabled under +86, but the
     * same 10 enable the button under another code.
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
     * Uses INVISIBLE rather than GONE, so the button keeps its space and the layout does not shift
     * when the area code changes.
     */
    private void refreshBtnGetVoiceCode() {
        btnGetVoiceCode.setVisibility("+86".equals(areaCode) ? View.VISIBLE : View.INVISIBLE);
    }

    /*---------------------------------------------------------------图片底部按钮START*/
    public void feedback(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, FeedBackActivity.class));
        overridePendingTransitionBottomEnter();
    }

    public void toLogin(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, LoginActivity.class));
        overridePendingTransitionEnter();
    }

    /*---------------------------------------------------------------图片底部按钮END*/

    /**
     * 完成
     */
    public void nextStep(View v) {
        // Checks the phone first, using the rule for the current area code, then the code; if
        // either check fails, the method returns without sending any request.
        ViewUtils.preventMultipleClicks(v);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            authCode = editAuthCode.getText().toString();
            if (!ValidateUtils.validateAuthCode(authCode)) return;
            // Sends the area code and number joined into one string with no separator, e.g. +86
            // followed by the digits.
            userApi.loginByCode(areaCode + phone, authCode).exec(new BaseCallBack() {
                @Override public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);
                    // Reads the registration progress and user saved by the login call and opens
                    // the first unfinished step. The order is: password, then profile info
                    // including a photo, then the identity or payment step; the main screen opens
                    // only when both of those are done.
                    RegStep regStep = UserApi.getRegStep();
                    User user = UserApi.getLoginUser();
                    Intent intent;
                    if (!regStep.isPassword()) {
                        intent = new Intent(mContext, PasswordSettingActivity.class);
                        // NO_HISTORY keeps the password screen out of the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    } else if (!regStep.isUpdateInfo() || StringUtils.isEmpty(user.getImgUrl())) {
                        intent = new Intent(mContext, EditRegInfoActivity.class);
                    } else if (regStep.isIdCard() && regStep.isPay()) {
                        intent = new Intent(mContext, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK discards every earlier activity, so back from
                        // the main screen cannot return to registration.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent = new Intent(mContext, AuthIDActivity.class);
                    }
                    startActivity(intent);
                    // Finished in every branch, so back never returns to code entry.
                    finish();
                    overridePendingTransitionEnter();
                }
            });
        }
    }

    /**
     * 获取验证码
     */
    public void getMsgCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            // The boolean selects SMS (false) or voice (true); both send methods pass the trailing
            // 1 unchanged.
            userApi.getAuthCode(areaCode + phone, false, 1).exec(new BaseCallBack() {
                @Override public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);
                    // The countdown starts only from the completion callback, so the button stays
                    // enabled until the request returns; the typed phone is handed to the timer.
                    AuthCodeTimer.startTimer(RegActivity.this, phone);
                    TopToast.make(R.string.auth_code_send_success).show();
                }
            });
        }
    }

    public void getVoiceCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        phone = editPhone.getText().toString();
        if (ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            userApi.getAuthCode(areaCode + phone, true, 1).exec(new BaseCallBack() {
                @Override public void onComplete(ApiResult apiResult) {
                    VoiceAuthCodeTimer.startTimer(RegActivity.this, phone);
                    TopToast.make(R.string.voice_sms_auth_code_send_success).show();
                    super.onComplete(apiResult);
                }
            });
        }
    }

    @Override public void onBackPressed() {
        // When launched with the clearTop extra, back opens HomeActivity and forwards the same
        // flag instead of popping to the screen below, then closes with a slide-down.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.no_alpha, R.anim.activity_bottom_out);
        } else {
            super.onBackPressed();
            overridePendingTransitionBottomBack();
        }
    }

    @Override protected void onDestroy() {
        AuthCodeTimer.setAuthCodeTimerListener(null);
        VoiceAuthCodeTimer.setAuthCodeTimerListener(null);
        super.onDestroy();
    }

    @Override protected void transparentStatusBar(int statusHeight) {
        super.transparentStatusBar(statusHeight);
        // Grows the top bar by the status bar height so its content sits below the transparent
        // status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top), statusHeight);
    }

    public void chooseAreaCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Request code 1 is matched in onActivityResult to read the chosen area code.
        startActivityForResult(new Intent(mContext, AreaCodeActivity.class), 1);
        overridePendingTransitionBottomEnter();
    }

    public void agreement(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, AgreementActivity.class));
        overridePendingTransitionBottomEnter();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (RESULT_OK == resultCode) {
                    // Only a RESULT_OK return changes the area code; cancelling keeps the previous
                    // one.
                    areaCode = data.getStringExtra("code");
                    btnAreaCode.setText(areaCode);
                    if ("+86".equals(data.getStringExtra("code"))) {
                        // Switching to +86 caps the field at 11 characters and trims longer text
                        // already typed: a 14-character entry keeps its first 11, with the cursor
                        // at the end. Other codes allow up to 20.
                        editPhone.setMaxLength(11);
                        if (editPhone.length() > 11) {
                            editPhone.setText(editPhone.getText().subSequence(0, 11));
                            editPhone.setSelection(11);
                        }
                    } else {
                        editPhone.setMaxLength(20);
                    }
                    refreshBtnGetVoiceCode();
                    refreshBtnGetMsgCodeState(editPhone.length());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
