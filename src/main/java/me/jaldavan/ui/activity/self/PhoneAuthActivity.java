/*
 * Checks the session user's phone with a code sent by text or by voice, then passes that code to
 * PasswordSettingActivity to set a new password. The countdown timers live in UserSession.
 * msgCountdown and voiceCountdown keep the last values shown, so updateCountdowns redraws a button
 * only when its seconds change. updateCountdowns runs after each successful send, on every resume,
 * and on each DateEvent from the event bus while resumed. nextStep checks the code with the server
 * and, on success, replaces this screen with the password screen.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.event.DateEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AreaCodeActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;

public class PhoneAuthActivity extends BaseActivity {

    private UserApi userApi;

    private EditText codeEdit;
    private TextView msgCodeButton, voiceCodeButton, nextButton;

    private String authCode;
    private String phone;
    /**
     * Starting at -1 makes the first updateCountdowns redraw both buttons unless UserSession
     * itself reports -1.
     */
    private int msgCountdown = -1;
    private int voiceCountdown = -1;


    private void initViews() {

        nextButton = (TextView) findViewById(R.id.btn_next);
        codeEdit = (EditText) findViewById(R.id.edit_auth_code);
        // The keyboard's go action submits directly through autoSubmit, with no view passed.
        KeyboardUtils.setGoAction(activity, codeEdit, this::autoSubmit);
        msgCodeButton = (TextView) findViewById(R.id.btn_get_msg_code);
        voiceCodeButton = (TextView) findViewById(R.id.btn_get_voice_code);
        TextView tv = (TextView) findViewById(R.id.tv_current_phone);

        String shortPhone = phone;
        // Only +86 numbers keep the voice button. For other numbers it becomes INVISIBLE, which
        // still keeps its space in the layout.
        if (shortPhone.startsWith("+86")) {
            shortPhone = shortPhone.replace("+86", "");
        } else {
            voiceCodeButton.setVisibility(View.INVISIBLE);
        }

        tv.setText(getString(R.string.tip_phone_receiver_auth_phone, shortPhone));

        ViewUtils.addClearButton(codeEdit);
    }

    /**
     * A count of zero or below enables the button with its label; a positive count disables it and
     * shows, for example, "42s".
     */
    private void updateMsgCodeButton() {
        if (msgCodeButton != null) {
            if (msgCountdown <= 0) {
                msgCodeButton.setEnabled(true);
                msgCodeButton.setText(R.string.btn_get_msg_code);
            } else {
                msgCodeButton.setEnabled(false);
                msgCodeButton.setText(msgCountdown + "s");
            }
        }
    }

    private void updateVoiceButton() {
        if (voiceCodeButton != null) {
            String str = getString(R.string.btn_get_voice_code);
            if (voiceCountdown <= 0) {
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(str);
            } else {
                voiceCodeButton.setEnabled(false);
                // The suffix, such as "（42s）" in full-width brackets, gets the font_blue_middle
                // appearance. The span starts at str.length(), so the label keeps its default
                // style.
                SpannableString spanText = new SpannableString(str + "（" + voiceCountdown + "s）");
                TextAppearanceSpan spanColor = new TextAppearanceSpan(activity, R.style.font_blue_middle);
                spanText.setSpan(spanColor, str.length(), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                voiceCodeButton.setText(spanText);
            }
        }
    }

    /**
     * Each count is compared with its own cached value, so a tick that changes only the voice
     * countdown leaves the message button untouched.
     */
    private void updateCountdowns() {

        int count = UserSession.getAuthCodeRemaining();
        if (msgCountdown != count) {
            msgCountdown = count;
            updateMsgCodeButton();
        }

        count = UserSession.getVoiceCodeRemaining();
        if (voiceCountdown != count) {
            voiceCountdown = count;
            updateVoiceButton();
        }

    }

    private void autoSubmit() {
        nextStep(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_auth;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        userApi = new UserApi(activity);

        // phone must be set before initViews, which reads it to build the shown number and choose
        // whether to show the voice button.
        phone = UserSession.getUser().getPhone();

        initViews();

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
     * Opens the area code picker with request code 1.
     */
    public void chooseAreaCode(View view) {
        ViewUtils.disableClickTemporarily(view);

        startActivityForResult(new Intent(activity, AreaCodeActivity.class), 1);
        enterFromTop();
    }

    public void getMsgCode(View view) {

        ViewUtils.disableClickTemporarily(view);

        // false asks for a text message, while getVoiceCode passes true; both pass 2 as the last
        // argument.
        ApiTask task = userApi.sendAuthCode(phone, false, 2)
            .startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    // Starting the session timer before updateCountdowns switches the button to
                    // its countdown at once, without waiting for the next DateEvent.
                    UserSession.startAuthCodeTimer();
                    updateCountdowns();
                    ToastManager.showRes(R.string.toast_auth_code_msg_send_success);
                    super.onSuccess(result);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    requestTasks.remove(task);
                }
            });

        requestTasks.add(task);
    }

    public void getVoiceCode(View view) {

        ViewUtils.disableClickTemporarily(view);

        ApiTask task = userApi.sendAuthCode(phone, true, 2)
            .startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    UserSession.startVoiceCodeTimer();
                    updateCountdowns();
                    ToastManager.showRes(R.string.toast_auth_code_voice_send_success);
                    super.onSuccess(result);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    requestTasks.remove(task);
                }
            });

        requestTasks.add(task);
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    public void nextStep(View view) {
        ViewUtils.disableClickTemporarily(view);

        // Kept in a field so the success callback can pass the same checked code on.
        authCode = codeEdit.getText().toString();
        if (!ValidateUtils.validateAuthCode(authCode))
            return;

        ApiTask task = userApi.checkCode(phone, authCode)
            .startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    // finish drops this screen, so back on the password screen does not return to
                    // verification.
                    Intent intent = new Intent(activity, PasswordSettingActivity.class);
                    intent.putExtra("authCode", authCode);
                    startActivity(intent);
                    PhoneAuthActivity.this.finish();
                    PhoneAuthActivity.this.enterFromRight();
                    super.onSuccess(result);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    requestTasks.remove(task);
                }
            });

        requestTasks.add(task);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    /**
     * 倒计时
     */
    @Subscribe
    public void onCountDown(DateEvent currentServerTime) {
        // Events that arrive while paused are ignored; onResume catches up by calling
        // updateCountdowns itself.
        if (!resumed) return;

        updateCountdowns();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCountdowns();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
