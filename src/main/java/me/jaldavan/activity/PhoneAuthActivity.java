/*
 * Checks the logged-in user's phone with a text or voice code before opening
 * PasswordSettingActivity. getMsgCode and getVoiceCode ask the server to send a code. Only after
 * the server answers do they start AuthCodeTimer or VoiceAuthCodeTimer, whose static listeners
 * enable the buttons or show the countdown. nextStep checks the typed code with the server and
 * passes it on as the "authCode" extra. The number is read once in onCreate, and every request
 * uses it.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;

public class PhoneAuthActivity extends BaseActivity
{
    /**
     * Full stored number, including any country prefix. It is what gets sent to the server; only
     * the displayed copy has "+86" removed.
     */
    private String phone;

    /**
     * Kept in a field so the checkCode callback can pass the exact code that was checked on to the
     * next screen.
     */
    private String authCode;

    private TextView btnGetMsgCode;

    private TextView btnGetVoiceCode;

    private TextView btnNext;

    private EditText editAuthCode;

    private UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_phone_auth);
        userApi = new UserApi(mContext);

        phone = UserApi.getLoginUser().getPhone();

        initLayout();

        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), 0, 300);
            }
        });
    }

    private void initLayout()
    {
        TextView tvPhone = (TextView) findViewById(R.id.tv_phone_hint);
        String curPhone = phone;
        // A non "+86" number hides the voice-code button. INVISIBLE keeps its space in the layout.
        if (curPhone.startsWith("+86")) { // 中国手机号码
            curPhone = curPhone.replace("+86", "");
        } else { // 国外手机号隐藏语音短信验证
            findViewById(R.id.btn_get_voice_code).setVisibility(View.INVISIBLE);
        }
        tvPhone.setText(getString(R.string.phone_auth, curPhone));

        btnNext       = (TextView) findViewById(R.id.btn_next);
        editAuthCode = (EditText) findViewById(R.id.edit_auth_code);
        btnGetMsgCode = (TextView) findViewById(R.id.btn_get_msg_code);
        btnGetVoiceCode = (TextView) findViewById(R.id.btn_get_voice_code);
        ViewUtils.addClearDrawableRightWatcher(editAuthCode);

        // num is the seconds left. At 0 or below the button is enabled again with its default
        // label; otherwise it is disabled and shows, for example, "42s".
        AuthCodeTimer.setAuthCodeTimerListener(new AuthCodeTimer.AuthCodeTimerListener() {
            @Override
            public void onChange(int num, String phone) {
                if (btnGetMsgCode != null) {
                    if (num <= 0) {
                        btnGetMsgCode.setEnabled(true);
                        btnGetMsgCode.setText(R.string.get_auth_code);
                    } else {
                        btnGetMsgCode.setEnabled(false);
                        btnGetMsgCode.setText(num + "s");
                    }
                }
            }
        });

        VoiceAuthCodeTimer.setAuthCodeTimerListener(new VoiceAuthCodeTimer.VoiceAuthCodeTimerListener() {
            @Override
            public void onChange(int num, String phone) {
                if (btnGetMsgCode != null) {
                    String btnText = getString(R.string.get_auth_voice_code);
                    if (num <= 0) {
                        btnGetVoiceCode.setEnabled(true);
                        btnGetVoiceCode.setText(btnText);
                    } else {
                        btnGetVoiceCode.setEnabled(false);
                        btnGetVoiceCode.setText(R.string.get_auth_voice_code);
                        // Builds "label（Ns）" and styles the text from index 7 to the end with
                        // FontStyle4, so the countdown part looks different from the start of the
                        // label.
                        SpannableString ss = new SpannableString(btnText + "（" + num + "s）");
                        ss.setSpan(new TextAppearanceSpan(mContext, R.style.FontStyle4), 7, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        btnGetVoiceCode.setText(ss);
                    }
                }
            }
        });
    }

    public void nextStep(View v){
        ViewUtils.preventMultipleClicks(v);
        authCode = editAuthCode.getText().toString(); // 验证码
        // An invalid code stops here, before any server request.
        if(!ValidateUtils.validateAuthCode(authCode)){
            return;
        }
        userApi.checkCode(phone, authCode).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                // Runs only once the server accepts the code. finish removes this screen, so going
                // back from password setting skips it.
                Intent intent = new Intent(mContext, PasswordSettingActivity.class);
                intent.putExtra("authCode", authCode);
                startActivity(intent);
                finish();
                overridePendingTransitionEnter();
                super.onComplete(apiResult);
            }
        });
    }

    public void getMsgCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        // The boolean selects a text code (false) or a voice code (true), matching getVoiceCode
        // below. The countdown starts only after the server answers, so a failed request leaves
        // the button enabled.
        userApi.getAuthCode(phone, false, 2).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                AuthCodeTimer.startTimer(PhoneAuthActivity.this, phone);
                TopToast.make(R.string.authcode_has).show();
                super.onComplete(apiResult);
            }
        });
    }

    public void getVoiceCode(View v) {
        ViewUtils.preventMultipleClicks(v);
        userApi.getAuthCode(phone, true, 2).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                VoiceAuthCodeTimer.startTimer(PhoneAuthActivity.this, phone);
                TopToast.make(R.string.authcode_voice_has).show();
                super.onComplete(apiResult);
            }
        });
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

    public void chooseAreaCode(View v){
        ViewUtils.preventMultipleClicks(v);
        // Opens the area code picker with request code 1 and the slide-up animation.
        startActivityForResult(new Intent(mContext, AreaCodeActivity.class), 1);
        overridePendingTransitionBottomEnter();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_header), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
