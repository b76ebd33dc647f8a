/*
 * Signs a user in with country code, phone and password through UserApi.loginByPassword, then
 * opens the screen that the session's RegStep and User call for. The phone field is saved to
 * UserSession before leaving for the area-code picker, the menu targets, back and on submit.
 * onStart reloads it from the session, so the number survives trips to other screens. The area
 * code comes back from AreaCodeActivity under request code 1 and sets the phone length limit.
 * Keyboard height shifts the next button up and back.
 */
package me.jaldavan.ui.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.appeal.AppealAuthPhoneActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.font.EditText;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private TextView areaCodeView;
    private View nextButton;

    private UserApi api;
    /**
     * The default "+86" also selects the regional phone validation and the 11-character limit.
     */
    private String countryCode = "+86";
    private String phone;

    /**
     * which is the index tapped in the bottom menu: 0 opens feedback from the bottom, 1 opens the
     * appeal screen from the right, and any other index does nothing. The phone is saved first, so
     * FeedBackActivity can prefill it from the session.
     */
    private void openTarget(int which) {
        savePhoneInput();
        if (which == 0) {
            startPage(FeedBackActivity.class);
            enterFromBottom();
        } else if (which == 1) {
            startPage(AppealAuthPhoneActivity.class);
            enterFromRight();
        }
    }

    /**
     * The highlight goes on the field's parent container, not on the EditText itself.
     */
    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            ((View) phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_reg_edit_focused);
        } else {
            ((View) phoneEdit.getParent()).setBackgroundResource(R.drawable.bg_edit_default);
        }
    }

    private void bindViews() {
        nextButton = findViewById(R.id.btn_next);
        areaCodeView = findViewById(R.id.btn_area_code);
        phoneEdit = findViewById(R.id.edit_phone);
        passwordEdit = findViewById(R.id.edit_password);

        // The keyboard's Go action on the password field submits the same way as the next button,
        // passing a null view.
        KeyboardUtils.setGoAction(activity, passwordEdit, this::onPasswordDone);
        phoneEdit.setOnFocusChangeListener(this::onPhoneFocusChanged);

        ViewUtils.addClearButton(phoneEdit);
        ViewUtils.addClearButton(passwordEdit);

        areaCodeView.setText(countryCode);

        View more = findViewById(R.id.btn_more);
        more.setOnClickListener(this);
        ViewUtils.setSelectableBackground(more, true);
        ViewUtils.setDefaultTouchFeedback(more);

    }

    /**
     * Only a number that passes isPhone is stored; anything else is saved as an empty string, so
     * onStart will not restore an invalid number.
     */
    private void savePhoneInput() {
        phone = phoneEdit.getText().toString();
        UserSession.savePhoneNumber(
                StringUtils.isPhone(phone, "+86".equals(
                        countryCode)) ? phone : "");   // 联系客服需要用手机
    }

    /**
     * The entries of R.array.feedback_menu are shown in a bottom list, and the tapped index is
     * passed to openTarget.
     */
    private void showAreaCodeMenu() {
        final String[] menuList = getResources().getStringArray(R.array.feedback_menu);
        final BottomListDialog dialog = new BottomListDialog(this);
        dialog.setItems(menuList);
        dialog.setItemClickListener(this::openTarget);
        dialog.show();
    }

    private void onPasswordDone() {
        nextStep(null);
    }


    // ======================================== on BaseActivity Override
    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initData(Bundle bundle) {
        api = new UserApi(activity);

        bindViews();

        // Both callbacks start from the button's current translation, so an interrupted move
        // carries on from where it stopped. The button rises by the keyboard height and returns to
        // 0 when the keyboard hides, over 300ms each way.
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                ViewUtils.animateTranslationAxis(nextButton,
                        1, nextButton.getTranslationY(), -height, 300);
            }

            @Override
            public void onKeyboardHidden() {
                ViewUtils.animateTranslationAxis(nextButton,
                        1, nextButton.getTranslationY(), 0.0F, 300);
            }
        });
    }

    public void chooseAreaCode(View view) {
        ViewUtils.disableClickTemporarily(view);
        savePhoneInput();
        // Request code 1 matches the check in onActivityResult.
        startActivityForResult(new Intent(activity, AreaCodeActivity.class), 1);
        enterFromBottom();
    }

    public void nextStep(View view) {
        ViewUtils.disableClickTemporarily(view);

        // An invalid phone or password just returns from this method; it shows nothing itself, so
        // any message must come from ValidateUtils.
        phone = phoneEdit.getText().toString();
        savePhoneInput();
        if (!ValidateUtils.validatePhone(phone, "+86".equals(countryCode))) {
            return;
        }

        String password = passwordEdit.getText().toString();
        if (!ValidateUtils.validatePassword(password)) {
            return;
        }

        // The code and number are joined without a separator; for example, "+86" and "1234567890"
        // give "+861234567890".
        ApiTask task = api.loginByPassword(countryCode + phone, password)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        Intent intent;
                        // 跳页逻辑
                        RegStep step = UserSession.getRegStep();
                        User user = UserSession.getUser();
                        // The first matching branch wins. Missing info or avatar leads to
                        // EditRegInfoActivity, which carries over the caller's clearTop extra.
                        // Next, unpaid leads to SubmitIDActivity. Then ID card states 2, 3 and 4
                        // lead to the result page, and state 1 leads to MainActivity. Every other
                        // state falls through to AuthIDActivity.
                        if (!step.isUpdateInfo() || user == null || StringUtils.isEmpty(
                                user.getImgUrl())) {
                            intent = new Intent(activity,
                                    EditRegInfoActivity.class);
                            boolean clearTop = getIntent().
                                    getBooleanExtra("clearTop", false);
                            intent.putExtra("clearTop", clearTop);
                        } else if (!step.isPay()) {
                            intent = new Intent(activity,
                                    SubmitIDActivity.class);
                            intent.putExtra("clearTop", true);
                        } else if (step.getIdCardState() == 2 ||
                                step.getIdCardState() == 3 ||
                                step.getIdCardState() == 4) {
                            intent = new Intent(activity,
                                    PassportApplyResultActivity.class);
                            intent.putExtra("clearTop", true);
                        } else if (step.getIdCardState() == 1) {
                            intent = new Intent(activity, MainActivity.class);
                            intent.putExtra("initFragmentIndex", 0);
                            // Clearing the task removes this screen and everything beneath it, so
                            // Back from the main screen cannot return to login.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent = new Intent(activity,
                                    AuthIDActivity.class);
                            intent.putExtra("clearTop", true);
                        }
                        // This screen is finished after launching the next one, so it is not left
                        // in the back stack for the non-main branches either.
                        startActivity(intent);
                        finish();
                        enterFromRight();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean noInternet) {
                        super.onFailure(result, noInternet);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For "+86" the field is capped at 11 characters; longer input is cut to its first 11 and
        // the cursor is moved to the end. For example, 13 typed characters become the first 11.
        // Other codes allow up to 20.
        if (resultCode == RESULT_OK && requestCode == 1) {
            countryCode = data.getStringExtra("code");
            areaCodeView.setText(countryCode);
            if ("+86".equals(countryCode)) {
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
        // Saving before super.onBackPressed captures the field while the activity is still live.
        savePhoneInput();
        super.onBackPressed();
        exitToRight();
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        int id = v.getId();
        if (id == R.id.btn_more) {
            showAreaCodeMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The field is overwritten from the session on every start, including returns from screens
        // opened here, so the last saved value, possibly empty, is what appears.
        phoneEdit.setText(UserSession.getPhoneNumber());
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }
}
