/*
 * Collects a real name and ID card number and submits them for identity verification. The ID field
 * uses its own key panel (idInputView) instead of the system keyboard. initData first redirects:
 * to SubmitIDActivity when the registration step is unpaid, and to MainActivity when the ID card
 * state is 1; only otherwise are the views built. The panel slides up when the ID field gains
 * focus or is clicked, hides the system keyboard, and raises the confirm button, plus the
 * agreement link on wide screens; back, or a touch outside the field, lowers it. identityCount,
 * taken from the intent and then from server replies, drives the hint text and a warning dialog
 * before submitting.
 */
package me.jaldavan.ui.activity.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FlymeUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.IDInputView;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 认证身份信息页面
 */
public class AuthIDActivity extends BaseActivity {

    /**
     * Taken from the intent (default -1) and then from server replies; showErrorHint picks its
     * text from this value, and a value of 2 triggers the warning dialog.
     */
    private int identityCount;
    private boolean educationFlag;
    /**
     * Set when the warning dialog is confirmed; confirming does not submit, and the next OK press
     * skips the dialog and submits.
     */
    private boolean limitReached;
    /**
     * True while the key panel is meant to be up; the delayed raise and the keyboard-hidden
     * callback read it so they do not move the buttons against the panel.
     */
    private boolean inputFocused;
    /**
     * The session user is modified by onClickOk, and submitAuth reads the name and ID card back
     * from it.
     */
    private User user = UserSession.getUser();
    private UserApi authManager;
    private EditText nameEdit, idEdit;
    private TextView countHintView;
    private IDInputView idInputView;
    private View confirmButton;
    private TextView agreementView;

    /**
     * A negative count shows the first-try hint, 0 shows the empty hint, and any positive count is
     * put into the string, so 3 is passed in as "3".
     */
    private void showErrorHint(int count) {
        if (count < 0) {
            countHintView.setText(R.string.auth_id_error_first_hint);
        } else if (count == 0) {
            countHintView.setText(R.string.auth_id_error_hint_empty);
        } else {
            countHintView.setText(getString(R.string.auth_id_error_hint, count + ""));
        }
    }

    private void inputKey(int key, String input) {
        Editable editable = idEdit.getEditableText();
        // Keys below 11 insert their text at the cursor, and key 9's text is upper-cased ("x"
        // becomes "X"); every other key deletes the character before the cursor.
        if (key < 11) {
            if (key == 9) input = input.toUpperCase();
            editable.insert(idEdit.getSelectionStart(), input);
        } else {
            // With the cursor at position 0 there is nothing to delete, so this does nothing.
            if (idEdit.getSelectionStart() > 0) editable.delete(idEdit.getSelectionStart() - 1, idEdit.getSelectionStart());
        }
    }

    private void onIdFocusChanged(View v, boolean focus) {
        if (focus) showInputPanel();
    }

    private void openPassportApply(View v) {
        Intent intent = new Intent(this, PassportApplyActivity.class);
        startActivity(intent);
        enterFromTop();
    }

    private void onIdClick(View v) {
        showInputPanel();
    }

    private void initViews() {
        confirmButton = findViewById(R.id.btn_ok);
        agreementView = (TextView) findViewById(R.id.btn_agreement);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        idEdit = (EditText) findViewById(R.id.edit_ID);
        idInputView = (IDInputView) findViewById(R.id.input_view);
        // The name and ID are prefilled from the session user only for card type 0 or -1; intent
        // extras applied later can still overwrite them.
        if (user.getIdCardType() == 0 || user.getIdCardType() == -1) {
            nameEdit.setText(user.getName());
            idEdit.setText(user.getIdCard());
        }
        countHintView = (TextView) findViewById(R.id.tv_count_hint);
        ViewUtils.addClearButton(nameEdit);
        ViewUtils.addClearButton(idEdit);
        idInputView.setOnKeyListener(this::inputKey);
        idEdit.setOnFocusChangeListener(this::onIdFocusChanged);
        idEdit.setOnClickListener(this::onIdClick);
        // Long press is disabled on the ID field, while focus and click both open the key panel.
        idEdit.setLongClickable(false);
        String hint = "没有中国公民身份证，使用护照等证件认证";
        agreementView.setText(hint);
        // Only the part from "使用护照等证件认证" to the end of the hint is clickable, and it opens
        // PassportApplyActivity.
        agreementView.addClickSpan(this::openPassportApply, hint.indexOf("使用护照等证件认证"), hint.length());
    }

    private void applyIntentExtras() {
        String userName = getIntent().getStringExtra("username");
        String cardId = getIntent().getStringExtra("idcard");
        // The default -1 makes showErrorHint show the first-try hint.
        identityCount = getIntent().getIntExtra("identityCount", -1);
        // Defaults to true and is passed unchanged into updateIdCard.
        educationFlag = getIntent().getBooleanExtra("education", true);
        if (!TextUtils.isEmpty(userName)) nameEdit.setText(userName);
        if (!TextUtils.isEmpty(cardId)) idEdit.setText(cardId);
        showErrorHint(identityCount);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_id;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        RegStep regStep = UserSession.getRegStep();
        // The unpaid check comes first, so an unpaid user is never shown this page, whatever the
        // ID state.
        if (!regStep.isPay()) {
            //未支付时跳转到SubmitIDActivity
            Intent intent = new Intent(activity, SubmitIDActivity.class);
            // The clearTop extra is forwarded with a default of true here, while handleBack reads
            // it with a default of false.
            intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", true));
            startActivity(intent);
            enterFromRight();
            finish();
            return;
        } else if (regStep.getIdCardState() == 1) {
            //身份证已认证
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("initFragmentIndex", 0);//跳转首页
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }
        // Created only after both redirects, so the API object and the views exist only when the
        // page is actually used.
        authManager = new UserApi(activity);
        initViews();
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                // The agreement link moves only when ViewUtils reports a default screen width
                // above 1000; the confirm button always moves up by the keyboard height.
                if (ViewUtils.getScreenWidthDefault() > 1000) {
                    ViewUtils.animateTranslationAxis(agreementView, 1, agreementView.getTranslationY(), -height, 300);
                }
                ViewUtils.animateTranslationAxis(confirmButton, 1, confirmButton.getTranslationY(), -height, 300);
            }

            @Override
            public void onKeyboardHidden() {
                // While the key panel is up, the buttons stay raised even though the system
                // keyboard has closed.
                if (inputFocused) return;
                if (ViewUtils.getScreenWidthDefault() > 1000) {
                    ViewUtils.animateTranslationAxis(agreementView, 1, agreementView.getTranslationY(), 0, 300);
                }
                ViewUtils.animateTranslationAxis(confirmButton, 1, confirmButton.getTranslationY(), 0, 300);
            }
        });
        // Runs after initViews because it writes into the edit fields and the hint view created
        // there.
        applyIntentExtras();
    }

    private boolean isInputRaised() {
        // The panel's hidden offset is 249 dp, so any position above 247 dp, including
        // mid-animation, counts as raised.
        return idInputView.getTranslationY() < DensityUtils.dp(247.0F);
    }

    private void showInputPanel() {
        inputFocused = true;
        // The system keyboard is hidden 10 ms later, and raiseButtons runs 300 after that, while
        // the panel itself starts sliding to 0 at once.
        idEdit.postDelayed(this::hideKeyboardAndRaise, 10);
        ViewUtils.animateTranslationAxis(idInputView, 1, idInputView.getTranslationY(), 0, 200);
    }

    private void hideInputPanel() {
        inputFocused = false;
        // Sends the panel back to its 249 dp hidden offset and lowers both buttons; clearing
        // inputFocused first stops a pending raiseButtons from lifting them again.
        ViewUtils.animateTranslationAxis(idInputView, 1, idInputView.getTranslationY(), DensityUtils.dp(249.0F), 200);
        if (ViewUtils.getScreenWidthDefault() > 1000) {
            ViewUtils.animateTranslationAxis(agreementView, 1, agreementView.getTranslationY(), 0, 300);
        }
        ViewUtils.animateTranslationAxis(confirmButton, 1, confirmButton.getTranslationY(), 0, 300);
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float touchY = ev.getY();
        // Stays 0 except on Flyme, where the status bar height is taken into account when
        // comparing touch and screen coordinates.
        int statusBarHeight = 0;
        if (FlymeUtils.isFlyme()) {
            statusBarHeight = DensityUtils.getStatusBarHeight(getBaseContext());//Flyme系统下需计入状态栏高度
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a press made while the panel is raised and above the panel's top edge is
            // checked; presses on the panel itself keep it open.
            if (idInputView != null && isInputRaised() && touchY < ViewUtils.getScreenHeightDefault() - idInputView.getHeight() - statusBarHeight) {
                int[] location = new int[2];
                idEdit.getLocationOnScreen(location);
                // The press hides the panel when it falls below the ID field's bottom or above its
                // top; a press within the field's height keeps it open.
                if (touchY > location[1] + idEdit.getHeight() || touchY < location[1] - statusBarHeight) {
                    hideInputPanel();//点击EditText外部时隐藏输入面板
                }
            }
        }
        // The event is always passed on, so the touch still reaches its target after the panel is
        // hidden.
        return super.dispatchTouchEvent(ev);
    }

    public void needHelp(View v) {
        ViewUtils.disableClickTemporarily(v);
        Intent intent = new Intent(activity, FeedBackActivity.class);
        startActivity(intent);
        enterFromTop();
    }

    @Override
    public void onBackPressed() {
        // Back lowers the panel first, and only a second back press leaves the page.
        if (isInputRaised()) {
            hideInputPanel();
        } else {
            handleBack();
        }
    }

    private void handleBack() {
        // When clearTop is set, back opens EditRegInfoActivity (also with clearTop) and finishes
        // this page instead of returning to whatever is underneath.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            //clearTop时返回EditRegInfoActivity
            Intent intent = new Intent(activity, EditRegInfoActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        // The enter-from-left transition runs on both branches.
        enterFromLeft();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 warns about the verification limit: its confirm action sets limitReached, its
        // cancel action opens feedback, and any other id falls through to the base class.
        if (id == 0) {
            return new ConfirmDialog(this, R.string.dialog_auth_error_limit) {
                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_confirm_title;
                }

                @Override
                public View createContentView(ViewGroup parent) {
                    View view = super.createContentView(parent);
                    ((TextView) view.findViewById(R.id.tv_text_title)).setText(R.string.dialog_auth_error_limit_title);
                    setButtonTexts(R.string.str_cancel, R.string.dialog_auth_error_help);
                    return view;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    limitReached = true;
                }

                @Override
                protected void onCancelClick(View v) {
                    super.onCancelClick(v);
                    needHelp(v);
                }
            };
        }
        return super.onCreateDialog(id);
    }

    public void onClickOk(View v) {
        ViewUtils.disableClickTemporarily(v);
        String userName = nameEdit.getText().toString();
        if (StringUtils.isEmpty(userName)) {
            ToastManager.showErrorRes(R.string.toast_auth_id_name_null);
            return;
        }
        // Upper-cased before validation and storage, so a lowercase "x" in the number is accepted
        // the same as "X".
        String cardId = idEdit.getText().toString().toUpperCase();
        if (!ValidateUtils.validateIDCard(cardId)) {
            return;
        }
        // The session user is updated before the payment check, so it holds the typed values even
        // when nothing is submitted.
        user.setIdCardType(0);
        user.setName(userName);
        user.setIdCard(cardId);
        if (UserSession.getRegStep().isPay()) {
            // The dialog appears only when the count is exactly 2 and has not been confirmed yet;
            // any other count submits straight away.
            if (identityCount == 2 && !limitReached) {
                showDialog(0);
            } else {
                submitAuth();
            }
        } else {
            ToastManager.showErrorRes(R.string.toast_pay_error);
        }
    }

    private void submitAuth() {
        ApiTask task = authManager.updateIdCard(user.getName(), user.getIdCard(), educationFlag, false)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        // The count from a successful reply is stored before moving on to the
                        // completion page.
                        identityCount = result.getInt("identityCount");
                        goRegComplete();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isValidResult) {
                        super.onFailure(result, isValidResult);
                        int tempCount = result.getInt("identityCount");
                        // A negative count in a failure reply leaves both the hint and
                        // identityCount unchanged.
                        if (tempCount >= 0) {
                            showErrorHint(tempCount);
                            identityCount = tempCount;
                        }
                    }

                    @Override
                    public void onFinish(ApiTask request) {
                        super.onFinish(request);
                        // The task is held in requestTasks only while it runs; onFinish removes it
                        // once it completes.
                        requestTasks.remove(request);
                    }
                });
        requestTasks.add(task);
    }

    private void goRegComplete() {
        Intent intent = new Intent(activity, RegCompleteActivity.class);
        // Clears the task so back cannot return to the registration pages after verification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        clearTransition();
    }

    private void hideKeyboardAndRaise() {
        // Closes the system keyboard opened by focusing the field, then waits 300 before raising
        // the buttons above the panel.
        KeyboardUtils.hideKeyboard(activity, idEdit);
        agreementView.postDelayed(this::raiseButtons, 300);
    }

    private void raiseButtons() {
        // Skips the raise if the panel was hidden during the delay, so the buttons stay down.
        if (!inputFocused) return;
        if (ViewUtils.getScreenWidthDefault() > 1000) {
            // Lifts the buttons by 249 dp, the panel's hidden offset, so they sit above the open
            // panel; the agreement link moves only on wide screens.
            ViewUtils.animateTranslationAxis(agreementView, 1, agreementView.getTranslationY(), -DensityUtils.dp(249.0F), 300);
        }
        ViewUtils.animateTranslationAxis(confirmButton, 1, confirmButton.getTranslationY(), -DensityUtils.dp(249.0F), 300);
    }

}
