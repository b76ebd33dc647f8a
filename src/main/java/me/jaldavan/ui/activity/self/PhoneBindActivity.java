/*
 * Lets the user bind a phone number by requesting an SMS or voice verification code and then
 * submitting the number together with the code. The area code chosen in AreaCodeActivity changes
 * the minimum phone length, the voice button's visibility and the edit box's maximum length.
 * Countdown values live in UserSession. refreshCountdown copies them into this activity's fields
 * and redraws the two code buttons. It runs on resume, after each successful send and on every
 * DateEvent received while resumed. Each API task is added to requestTasks when started and
 * removed in its onFinish.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AreaCodeActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.model.event.DateEvent;

import org.greenrobot.eventbus.Subscribe;

/**
 * 功能：绑定手机
 */
public class PhoneBindActivity extends BaseActivity {
    /**
     * Starts empty, so until an area code is chosen the voice button stays invisible and the
     * minimum phone length is 6; it is always sent as a prefix of the typed number.
     */
    private String areaCode = "";//区号
    private TextView areaCodeButton;

    private EditText phoneEdit;//手机号编辑框
    private String phoneNumber;//手机号
    private EditText authCodeEdit;//验证码编辑框

    private TextView msgCodeButton;//获得短信验证码按钮
    /**
     * Seconds left before another SMS code may be requested, copied from UserSession; -1 makes the
     * first refreshCountdown see a change and redraw the button; zero or below means no countdown
     * is running.
     */
    private int msgCodeCountdown = -1;//短信验证码倒计时
    private TextView voiceCodeButton;//获得语音验证码按钮
    /**
     * Same role as msgCodeCountdown but for voice codes, read from
     * UserSession.getVoiceCodeRemaining.
     */
    private int voiceCodeCountdown = -1;//语音验证码倒计时

    private TextView nextButton;

    /**
     * 接口
     */
    private UserApi payApi;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_bind;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        //请求接口
        payApi = new UserApi(activity);

        initViews();

        // Keeps the next button above the soft keyboard: it slides up by the keyboard's visible
        // height and back to zero when the keyboard hides, each over 300 ms, starting from the
        // current translation so a change mid-animation begins where the button is.
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int visualHeight) {
                ViewUtils.animateTranslationAxis(nextButton, 1, nextButton.getTranslationY(), -visualHeight, 300);
            }

            @Override
            public void onKeyboardHidden() {
                ViewUtils.animateTranslationAxis(nextButton, 1, nextButton.getTranslationY(), 0, 300);
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        nextButton = (TextView) findViewById(R.id.btn_next);
        areaCodeButton = (TextView) findViewById(R.id.btn_area_code);

        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        authCodeEdit = (EditText) findViewById(R.id.edit_auth_code);
        // Pressing the keyboard's go action in the code box submits the form the same way as the
        // next button.
        KeyboardUtils.setGoAction(activity, authCodeEdit, this::onAuthCodeEnter);

        msgCodeButton = (TextView) findViewById(R.id.btn_get_msg_code);
        voiceCodeButton = (TextView) findViewById(R.id.btn_get_voice_code);
        // Runs while areaCode is still empty, so the voice button starts invisible.
        updateVoiceCodeVisibility();

        phoneEdit.setOnFocusChangeListener((v, hasFocus) -> setPhoneFocusBackground(v, hasFocus));
        phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates both code buttons on every edit; for example with areaCode "+86" a
                // 10-character number keeps them disabled and the 11th character enables each one
                // whose countdown is not running.
                updateButtonsEnabled(s.length());
                super.onTextChanged(s, start, before, count);
            }
        });


        ViewUtils.addClearButton(phoneEdit);
        ViewUtils.addClearButton(authCodeEdit);

        areaCodeButton.setText(areaCode);
    }

    private void setPhoneFocusBackground(View v, boolean hasFocus) {
        if (hasFocus) {
            ((View) phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_reg_edit_focused);
        } else {
            ((View) phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_edit_default);
        }
    }

    /**
     * 语音验证码按钮仅在区号为 +86 时显示
     */
    private void updateVoiceCodeVisibility() {
        // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
        voiceCodeButton.setVisibility("+86".equals(areaCode) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 获取短信验证码按钮
     */
    private void updateMsgCodeButton() {
        if (msgCodeButton != null) {
            // Zero or negative restores the default label; enabling here depends only on the
            // countdown, and updateButtonsEnabled applies the length rule again on the next text
            // change.
            if (msgCodeCountdown <= 0) {
                msgCodeButton.setEnabled(true);
                msgCodeButton.setText(R.string.btn_get_msg_code);
            } else {
                msgCodeButton.setEnabled(false);
                msgCodeButton.setText(msgCodeCountdown + "");
            }
        }
    }

    /**
     * 获取语音验证码按钮
     */
    private void updateVoiceCodeButton() {
        if (voiceCodeButton != null) {
            String buttonText = getString(R.string.btn_get_voice_code);
            if (voiceCodeCountdown <= 0) {
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(buttonText);
            } else {
                voiceCodeButton.setEnabled(false);
                //倒计时数字使用单独的样式
                SpannableString spannedNum = new SpannableString(buttonText + "" + voiceCodeCountdown + "");
                spannedNum.setSpan(
                        new TextAppearanceSpan(activity, R.style.font_blue_middle),
                        buttonText.length(), spannedNum.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE//相连的不包括
                );
                voiceCodeButton.setText(spannedNum);
            }
        }
    }

    private void refreshCountdown() {
        // Each button is redrawn only when its value changed, so repeated DateEvent calls leave
        // unchanged buttons alone.
        int authCodeCountdown = UserSession.getAuthCodeRemaining();
        if (msgCodeCountdown != authCodeCountdown) {
            msgCodeCountdown = authCodeCountdown;
            updateMsgCodeButton();
        }

        int voiceCodeCountdown = UserSession.getVoiceCodeRemaining();
        if (this.voiceCodeCountdown != voiceCodeCountdown) {
            this.voiceCodeCountdown = voiceCodeCountdown;
            updateVoiceCodeButton();
        }
    } 

    /**
     * Passes null as the view because the call comes from the keyboard action, not a click.
     */
    private void onAuthCodeEnter() {
        nextStep(null);
    }

    /**
     * The threshold is 11 for "+86" and 6 for any other area code, including the initial empty
     * one; a button is enabled only when the length reaches it and that button's own countdown is
     * zero or below.
     */
    private void updateButtonsEnabled(int phoneLength) {
        int minLength;
        if ("+86".equals(areaCode)) {
            minLength = 11;
        } else {
            minLength = 6;
        }
        if (phoneLength >= minLength && msgCodeCountdown <= 0) {
            msgCodeButton.setEnabled(true);
        } else {
            msgCodeButton.setEnabled(false);
        }
        if (phoneLength >= minLength && voiceCodeCountdown <= 0) {
            voiceCodeButton.setEnabled(true);
        } else {
            voiceCodeButton.setEnabled(false);
        }
    }

    /**
     * 选择地区
     */
    public void chooseAreaCode(View view) {
        ViewUtils.disableClickTemporarily(view);
        Intent intent = new Intent(activity, AreaCodeActivity.class);
        // Request code 1 is the value onActivityResult matches to read the chosen area code.
        startActivityForResult(intent, 1);
        enterFromTop();
    }

    /**
     * 获取短信验证码
     */
    public void getMsgCode(View view) {
        ViewUtils.disableClickTemporarily(view);
        phoneNumber = phoneEdit.getText().toString();
        // Passes whether the area code is "+86" so the check can depend on it; if it fails nothing
        // is sent.
        if (!ValidateUtils.validatePhone(phoneNumber, "+86".equals(areaCode)))
            return;

        // The full number is the area code followed by the typed digits, e.g. "+86" and
        // "12345678901" give "+8612345678901"; the second argument is false here and true in
        // getVoiceCode.
        ApiTask apiTask = payApi.sendAuthCode(areaCode + phoneNumber, false, 3)
                .startWithListener(
                        new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                // Starting the timer and refreshing at once shows the countdown
                                // immediately instead of at the next DateEvent.
                                UserSession.startAuthCodeTimer();
                                refreshCountdown();

                                ToastManager.showRes(R.string.toast_auth_code_msg_send_success);
                                super.onSuccess(result);
                            }

                            @Override
                            public void onFinish(ApiTask task) {
                                super.onFinish(task);
                                requestTasks.remove(task);
                            }
                        }
                );
        requestTasks.add(apiTask);
    }

    /**
     * 获取语音验证码
     */
    public void getVoiceCode(View view) {
        ViewUtils.disableClickTemporarily(view);
        phoneNumber = phoneEdit.getText().toString();
        if (!ValidateUtils.validatePhone(phoneNumber, "+86".equals(areaCode)))
            return;

        // Same flow as getMsgCode with the flag set to true and the voice timer started on
        // success.
        ApiTask apiTask = payApi.sendAuthCode(areaCode + phoneNumber, true, 3)
                .startWithListener(
                        new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                UserSession.startVoiceCodeTimer();
                                refreshCountdown();

                                ToastManager.showRes(R.string.toast_auth_code_voice_send_success);
                                super.onSuccess(result);
                            }

                            @Override
                            public void onFinish(ApiTask task) {
                                super.onFinish(task);
                                requestTasks.remove(task);
                            }
                        }
                );
        requestTasks.add(apiTask);
    }

    @Override
    protected boolean isEventBusEnabled() {
        // Registers this activity with the event bus so onCountDown receives DateEvent posts.
        return true;
    }

    /**
     * 下一步，真正开始绑定
     */
    public void nextStep(View view) {
        ViewUtils.disableClickTemporarily(view);
        phoneNumber = phoneEdit.getText().toString();
        if (!ValidateUtils.validatePhone(phoneNumber, "+86".equals(areaCode)))
            return;

        String authCode = authCodeEdit.getText().toString();

        // The code is checked only after the phone passes, so at most one check fails per press.
        if (!ValidateUtils.validateAuthCode(authCode)) {
            return;
        }

        ApiTask apiTask = payApi.updatePhone(areaCode + phoneNumber, authCode).startWithListener(
                new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        ToastManager.showRes(R.string.toast_phone_bind_success);

                        // Leaves through onBackPressed so the exit plays the same left-entry
                        // transition as the back key.
                        PhoneBindActivity.this.onBackPressed();
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                }
        );
        requestTasks.add(apiTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The chosen area code arrives in the "code" extra of the result intent.
                    areaCode = data.getStringExtra("code");
                    areaCodeButton.setText(areaCode);
                    if ("+86".equals(areaCode)) {
                        phoneEdit.setMaxLength(11);
                        if (phoneEdit.length() > 11) {
                            // Cuts existing text to the new limit and puts the cursor at its end;
                            // for example 13 typed digits become the first 11.
                            phoneEdit.setText(phoneEdit.getText().subSequence(0, 11));
                            phoneEdit.setSelection(11);
                        }
                    } else {
                        phoneEdit.setMaxLength(20);
                    }
                    // Only visibility changes here; the enabled state of the code buttons follows
                    // on the next text edit.
                    updateVoiceCodeVisibility();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Subscribe
    public void onCountDown(DateEvent event) {
        // Ticks that arrive while the activity is not resumed are ignored; onResume refreshes the
        // countdown to catch up.
        if (!resumed) {
            return;
        }
        refreshCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches up with countdown values that changed while the screen was in the background.
        refreshCountdown();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
