/*
 * Signs a user in by phone code. The user picks an area code, types a phone number, asks for an
 * SMS or voice code, then submits the code; a successful login routes onward from the stored
 * registration step. UserSession holds both resend countdowns, and msgCountdown and voiceCountdown
 * mirror them; they are refreshed on resume, after each successful send, and on each DateEvent
 * while resumed. Every request task is added to requestTasks when started and removed in its
 * onFinish. The typed phone is written to UserSession before leaving for login or appeal and on
 * each submit, and it is reloaded in onStart.
 */
package me.jaldavan.ui.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.DateEvent;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.activity.register.appeal.AppealAuthPhoneActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;

public class RegActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in initData and used both to send codes and to log in by code.
     */
    private UserApi           authCodeManager;
    private EditText           phoneEdit;
    private TextView          areaCodeButton;
    private EditText           authCodeEdit;
    private TextView          msgCodeButton;
    private TextView          voiceCodeButton;
    /**
     * Starts empty, so every "+86" check fails until AreaCodeActivity returns a code: the voice
     * button is invisible, the minimum length is 6, and nothing is prefixed to the phone in
     * requests.
     */
    private String            areaCode = "";
    private ViewGroup         bottomLayout;

    /**
     * Starts at -1 so the first refreshCountdowns redraws the buttons unless UserSession reports
     * exactly -1. A value of zero or less means no wait is running.
     */
    private int               msgCountdown = -1;
    private int               voiceCountdown = -1;

    /**
     * Reassigned from phoneEdit before each use, so it holds the last text read.
     */
    private String            phone;

    @Override
    protected int getLayoutId() {

        return R.layout.activity_reg;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        authCodeManager = new UserApi(activity);
        initViews();
        
        // Keep the bottom layout above the soft keyboard
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                
                // Slides the bottom bar from its current translationY to minus the keyboard
                // height, so it sits just above the keyboard.
                ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), -height, 300);
            }

            @Override
            public void onKeyboardHidden() {
                
                ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), 0, 300);
            }
        });
    }
    
    @Override
    protected boolean shouldCheckRegister() {
    
        // Opts this screen out of the base class register check.
        return false;
    }
    
    @Override
    protected boolean isEventBusEnabled() {
        // Enables the event bus so onCountDown receives DateEvent posts.
        return true;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible and overwrites unsaved edits with the stored
        // number. The text watcher fires, so the button states follow the restored length.
        phoneEdit.setText(UserSession.getPhoneNumber());
    }
    
    private void savePhone() {
        
        phone = phoneEdit.getText().toString();
        // Stores the number only if StringUtils.isPhone accepts it for the current area code.
        // Otherwise it stores an empty string, which clears any earlier number.
        UserSession.savePhoneNumber(StringUtils.isPhone(phone, "+86".equals(areaCode)) ? phone : "");
    }
    
    private void initViews() {
        
        areaCodeButton = (TextView) findViewById(R.id.btn_area_code);
        bottomLayout = (ViewGroup)findViewById(R.id.layout_bottom);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        authCodeEdit = (EditText) findViewById(R.id.edit_auth_code);
        // The keyboard's go action on the code field submits through nextStep with no source view.
        KeyboardUtils.setGoAction(activity, authCodeEdit, () -> submitNextStep());
        
        msgCodeButton = (TextView) findViewById(R.id.btn_get_msg_code);
        voiceCodeButton = (TextView) findViewById(R.id.btn_get_voice_code);
        // Uses the initial empty areaCode, so the voice button starts invisible.
        updateVoiceCodeVisibility();
        
        phoneEdit.setOnFocusChangeListener((v, hasFocus) -> setPhoneFocusBackground(v, hasFocus));
        phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                // Buttons follow the raw text length only; full validation happens when a button
                // is pressed.
                refreshButtonsEnabled(s.length());
                super.onTextChanged(s, start, before, count);
            }
        });
        ViewUtils.addClearButton(phoneEdit);
        ViewUtils.addClearButton(authCodeEdit);
        
        areaCodeButton.setText(areaCode);

        View moreButton = findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);

        ViewUtils.setSelectableBackground(moreButton, true);
        ViewUtils.setDefaultTouchFeedback(moreButton);
    }
    
    private void refreshButtonsEnabled(int length) {
        
        // With +86 and 10 digits both buttons stay disabled; at 11 digits each enables unless its
        // own countdown is still above zero.
        int minLenght = "+86".equals(areaCode) ? 11 : 6;
        
        if (length >= minLenght && msgCountdown <= 0) {
            msgCodeButton.setEnabled(true);
        } else {
            msgCodeButton.setEnabled(false);
        }
        
        if (length >= minLenght && voiceCountdown <= 0) {
            voiceCodeButton.setEnabled(true);
        } else {
            voiceCodeButton.setEnabled(false);
        }
    }

    private void setPhoneFocusBackground(View view, boolean hasFocus) {
        
        if (hasFocus) {
            ((View)phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_reg_edit_focused);
        } else {
            ((View)phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_edit_default);
        }
    }

    private void submitNextStep() {
        nextStep(null);
    }

    // Voice codes are only offered for +86 numbers
    private void updateVoiceCodeVisibility() {

        if ("+86".equals(areaCode)) {
            voiceCodeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's layout space.
            voiceCodeButton.setVisibility(View.INVISIBLE);
        }
    }
    
    private void updateMsgCodeButton() {
        
        if (msgCodeButton != null) {
            // A positive countdown disables the button and shows the remaining count as its text.
            // Zero or less restores the label and enables it.
            if (msgCountdown <= 0) {
                msgCodeButton.setEnabled(true);
                msgCodeButton.setText(R.string.btn_get_msg_code);
            } else {
                msgCodeButton.setEnabled(false);
                msgCodeButton.setText(msgCountdown + "");
            }
        }
    }
    
    private void updateVoiceCodeButton() {
        
        if (voiceCodeButton != null) {
            String text = getString(R.string.btn_get_voice_code);
            
            if (voiceCountdown <= 0) {
                voiceCodeButton.setEnabled(true);
                voiceCodeButton.setText(text);
            } else {
                voiceCodeButton.setEnabled(false);
                
                // The digits are appended directly after the label. The span runs from
                // text.length() to the end, so only the digits take the blue style.
                SpannableString sp = new SpannableString(text + "" + voiceCountdown + "");
                sp.setSpan(new TextAppearanceSpan(activity, R.style.font_blue_middle), text.length(), sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                voiceCodeButton.setText(sp);
            }
        }
    }
    
    private void refreshCountdowns() {

        // A button is redrawn only when its value has changed, so repeated DateEvents with the
        // same remaining time cause no redraw.
        int countdown = UserSession.getAuthCodeRemaining();
        if (msgCountdown != countdown) {
            msgCountdown = countdown;
            updateMsgCodeButton();
        }

        countdown = UserSession.getVoiceCodeRemaining();
        if (voiceCountdown != countdown) {
            voiceCountdown = countdown;
            updateVoiceCodeButton();
        }
    }

    public void agreement(View v) {

        ViewUtils.disableClickTemporarily(v);
        // Opens the bundled asset page in WebActivity.
        WebActivity.open(activity, "file:///android_asset/htm/user_agreement.html", null);
        enterFromTop();
    }

    public void priAgreement(View v) {

        ViewUtils.disableClickTemporarily(v);
        WebActivity.open(activity, "file:///android_asset/htm/privacy_agreement.html", null);
        enterFromTop();
    }

    public void chooseAreaCode(View v) {

        ViewUtils.disableClickTemporarily(v);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(new Intent(activity, AreaCodeActivity.class), 1);
        enterFromTop();
    }

    public void getMsgCode(View v) {

        ViewUtils.disableClickTemporarily(v);
        phone = phoneEdit.getText().toString();
        // An invalid number stops here before any request.
        if (!ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }

        // The area code is concatenated in front of the number, so "+86" plus the 11 digits is
        // sent as one string. The false here and the true in getVoiceCode separate SMS from voice.
        ApiTask task = authCodeManager.sendAuthCode(areaCode + phone, false, 1).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                super.onSuccess(apiResult);
                // The timer starts only on success, so a failed send does not lock the button.
                UserSession.startAuthCodeTimer();
                refreshCountdowns();
                ToastManager.showRes(R.string.toast_auth_code_msg_send_success);
            }

            @Override
            public void onFinish(ApiTask apiTask) {
                super.onFinish(apiTask);
                requestTasks.remove(apiTask);
            }
        });
        // The task is registered after starting; its own onFinish removes it.
        requestTasks.add(task);
    }

    public void getVoiceCode(View v) {

        ViewUtils.disableClickTemporarily(v);
        phone = phoneEdit.getText().toString();
        if (!ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }

        ApiTask task = authCodeManager.sendAuthCode(areaCode + phone, true, 1).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult apiResult) {

                // Starts the voice timer, which is separate from the SMS timer, so each button
                // counts down on its own.
                UserSession.startVoiceCodeTimer();
                refreshCountdowns();
                ToastManager.showRes(R.string.toast_auth_code_voice_send_success);
                super.onSuccess(apiResult);
            }

            @Override
            public void onFinish(ApiTask apiTask) {

                super.onFinish(apiTask);
                requestTasks.remove(apiTask);
            }
        });
        requestTasks.add(task);
    }

    public void nextStep(View v) {

        ViewUtils.disableClickTemporarily(v);
        phone = phoneEdit.getText().toString();
        // Saving happens before validation, so a number that fails validation still clears the
        // stored one.
        savePhone();
        if (!ValidateUtils.validatePhone(phone, "+86".equals(areaCode))) {
            return;
        }

        String authCode = authCodeEdit.getText().toString();
        // The code is checked locally before any login request.
        if (!ValidateUtils.validateAuthCode(authCode)) {
            return;
        }

        ApiTask task = authCodeManager.loginByCode(areaCode + phone, authCode).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult apiResult) {

                super.onSuccess(apiResult);

                Intent intent;
                // Reads the step and user from UserSession as they stand once login has succeeded.
                RegStep regStep = UserSession.getRegStep();
                User user = UserSession.getUser();

                // If info is not updated or the avatar URL is empty, the user goes to
                // EditRegInfoActivity with this screen's clearTop. Otherwise: not paid goes to
                // SubmitIDActivity, idCardState 2, 3 or 4 goes to PassportApplyResultActivity, 1
                // goes to MainActivity, and any other state goes to AuthIDActivity. For example,
                // paid with state 3 opens PassportApplyResultActivity.
                if (regStep.isUpdateInfo() && user != null && !StringUtils.isEmpty(user.getImgUrl())) {
                    if (!regStep.isPay()) {
                        intent = new Intent(activity, SubmitIDActivity.class);
                        intent.putExtra("clearTop", true);
                    } else if (regStep.getIdCardState() == 2 || regStep.getIdCardState() == 3 || regStep.getIdCardState() == 4) {
                        intent = new Intent(activity, PassportApplyResultActivity.class);
                        intent.putExtra("clearTop", true);
                    } else if (regStep.getIdCardState() == 1) {
                        intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("initFragmentIndex", 0);
                        // Clears the whole back stack so Back from the main screen cannot return
                        // to registration.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent = new Intent(activity, AuthIDActivity.class);
                        intent.putExtra("clearTop", true);
                    }
                } else {
                    intent = new Intent(activity, EditRegInfoActivity.class);
                    intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
                }

                startActivity(intent);
                // Finishing prevents Back from returning to the code form after login.
                finish();
                enterFromRight();
            }

            @Override
            public void onFinish(ApiTask task) {

                super.onFinish(task);
                requestTasks.remove(task);
            }
        });

        requestTasks.add(task);
    }

    public void toLogin(View v) {

        ViewUtils.disableClickTemporarily(v);
        // This screen stays open, so on return onStart reloads the number saved here.
        savePhone();
        startActivity(new Intent(activity, LoginActivity.class));
        enterFromRight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only the area code picker's result; other results pass straight to super.
        if (resultCode == RESULT_OK && requestCode == 1) {
            areaCode = data.getStringExtra("code");
            areaCodeButton.setText(areaCode);
            
            if ("+86".equals(areaCode)) {
                phoneEdit.setMaxLength(11);
                
                // Switching to +86 cuts a longer entry to its first 11 characters; a 14-digit
                // entry keeps 11, with the cursor placed at the end.
                if (phoneEdit.length() > 11) {
                    phoneEdit.setText(phoneEdit.getText().subSequence(0, 11));
                    phoneEdit.setSelection(11);
                }
            } else {
                // Other area codes allow up to 20 characters.
                phoneEdit.setMaxLength(20);
            }
            
            updateVoiceCodeVisibility();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // When opened with clearTop, Back goes to HomeActivity and passes clearTop on, instead of
        // popping to the previous screen.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        
        // The exit animation applies in both branches.
        exitToBottom();
    }

    @Override
    public void onClick(View v) {
        
        ViewUtils.disableClickTemporarily(v);
        
        // btn_more is the only view given this listener in initViews.
        switch (v.getId()) {

        case R.id.btn_more:
            showFeedbackMenu();
            break;
        }
    }

    private void showFeedbackMenu() {
        
        BottomListDialog dialog = new BottomListDialog(this);
        dialog.setItems(getResources().getStringArray(R.array.feedback_menu));
        dialog.setItemClickListener(which -> onFeedbackMenuSelected(which));
        dialog.show();
    }

    private void onFeedbackMenuSelected(int which) {

        // Indexes follow the order of R.array.feedback_menu: 0 opens feedback, 1 saves the phone
        // and opens the phone appeal flow.
        if (which == 0) {
            startPage(FeedBackActivity.class);
            enterFromTop();
        } else if (which == 1) {
            savePhone();
            startPage(AppealAuthPhoneActivity.class);
            enterFromRight();
        }
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
        // DateEvents are ignored while paused, so countdowns are re-read on resume to catch up.
        refreshCountdowns();
    }
    
    @Subscribe
    public void onCountDown(DateEvent event) {
        
        // resumed comes from the base class; events that arrive off-screen are dropped until
        // onResume refreshes.
        if (!resumed)
            return;
        refreshCountdowns();
    }
}
