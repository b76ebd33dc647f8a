/*
 * Collects a user's name and ID number, then sends them either to payment or straight to ID
 * authentication, depending on the session's registration step. On creation it redirects
 * already-paid users to AuthIDActivity. Otherwise it prefetches the auth product and the degree
 * config while wiring the views. The ID field is driven by a custom slide-up keypad rather than
 * the system keyboard; showIdInput and hideIdInput move that keypad and shift the agreement text
 * and OK button, while touch dispatch and the back key close it. onClickOk validates and saves the
 * user, checks any stored pending order, and then lets checkPayThenNext choose goToAuth or
 * goToPay; payProduct is shared state filled by either the prefetch or an on-demand request.
 */
package me.jaldavan.ui.activity.register;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FlymeUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.IDInputView;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.widget.check.CheckedTextView;
import me.jaldavan.widget.check.SmoothCheckBox;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubmitIDActivity extends BaseActivity {

    /**
     * Created in initData only when the user has not yet paid; every later request path (order
     * state, product, identity check) goes through it.
     */
    private PaymentApi productRequest;
    /**
     * Read once when the activity is built; onClickOk changes and saves this same object, and
     * goToPay and goToAuth read its name and ID back.
     */
    private User user = UserSession.getUser();
    /**
     * Stays null until a getAuthProduct request succeeds; checkPayThenNext fetches it on demand if
     * the initial prefetch has not delivered it yet.
     */
    private PayProductBean payProduct = null;
    private EditText nameEdit, idEdit;
    private IDInputView idInputView;
    private CheckedTextView zhimaCheck, educationCheck;
    private SmoothCheckBox educationBox;
    private TextView agreementText;
    private View okButton;
    /**
     * True while the custom ID keypad is up; onKeyboardHidden checks it so the buttons stay raised
     * above the keypad instead of dropping back when the system keyboard closes.
     */
    boolean inputShown;
    /**
     * One-shot flag cleared by showPopularityTip after its first call, so the toast appears at
     * most once per activity instance.
     */
    boolean shouldShowPopularityTip = true;

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_submit_id;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {

        // Already-paid users skip this form entirely; note clearTop defaults to true here but to
        // false in goToAuth. The return keeps views and requests from being set up on an activity
        // that is finishing.
        if (UserSession.getRegStep().isPay()) {
            Intent intent = new Intent(activity, AuthIDActivity.class);
            intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", true));
            startActivity(intent);
            enterFromRight();
            finish();
            return;
        }

        productRequest = new PaymentApi(activity);
        // Prefetches the product so that checkPayThenNext can usually go straight to goToPay;
        // onFinish drops the task from requestTasks once it ends, whatever the outcome.
        addRequest(productRequest.getAuthProduct(false)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        payProduct = (PayProductBean) result.getParcelable("product");
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        requestTasks.remove(apiTask);
                    }
                }));

        initViews();

        // Lifts the OK button, and on screens whose default width exceeds 1000 also the agreement
        // text, by the system keyboard height so they sit above it.
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                if (ViewUtils.getScreenWidthDefault() > 1000) {
                    ViewUtils.animateTranslationAxis(agreementText, 1, agreementText.getTranslationY(), -keyboardHeight, 300);
                }
                ViewUtils.animateTranslationAxis(okButton, 1, okButton.getTranslationY(), -keyboardHeight, 300);
            }

            @Override
            public void onKeyboardHidden() {
                // While the custom keypad is showing, moveButtonsOut has already placed the
                // buttons above it, so resetting them to 0 here would drop them behind the keypad.
                if (inputShown)
                    return;
                if (ViewUtils.getScreenWidthDefault() > 1000) {
                    ViewUtils.animateTranslationAxis(agreementText, 1, agreementText.getTranslationY(), 0, 300);
                }
                ViewUtils.animateTranslationAxis(okButton, 1, okButton.getTranslationY(), 0, 300);
            }
        });

        addRequest(new UserApi(this).fetchDegreeConfig()
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        // A missing key defaults to true, so the education option is hidden only
                        // when the server explicitly returns false.
                        if (!result.getBooleanWithDefault("hasAutoVerify", true)) {
                            final ViewGroup educationLayout = (ViewGroup) findViewById(R.id.check_education_layout);
                            // Fades and slides the layout out when the window has focus, otherwise
                            // hides it at once; the box is then unchecked, animated only in the
                            // focused case.
                            if (hasFocused) {
                                ViewUtils.startAnimatorWithLayer(educationLayout.animate()
                                        .alpha(0)
                                        .setDuration(200)
                                        .translationY(-DensityUtils.dp2px(20))
                                        .setListener(new AnimationEndListener() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                educationLayout.setVisibility(View.GONE);
                                            }
                                        }));
                            } else {
                                educationLayout.setVisibility(View.GONE);
                            }
                            educationBox.setCheckedAnimated(false, hasFocused);
                        }
                    }
                }));
    }

    private void initViews() {
        agreementText = (TextView) findViewById(R.id.btn_agreement);
        okButton = findViewById(R.id.btn_ok);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        idEdit = (EditText) findViewById(R.id.edit_ID);
        idInputView = (IDInputView) findViewById(R.id.input_view);
        zhimaCheck = (CheckedTextView) findViewById(R.id.check_zhima);
        educationCheck = (CheckedTextView) findViewById(R.id.check_education);
        // Both education widgets ignore direct clicks; checkEducation toggles them together, and
        // the box's listener mirrors its state into educationCheck.
        educationCheck.setClickable(false);
        educationCheck.setChecked(true);
        educationBox = (SmoothCheckBox) findViewById(R.id.check_education_box);
        educationBox.setClickable(false);
        // Starts the box in the same checked state as the text, with no animation.
        educationBox.setCheckedAnimated(educationCheck.isChecked(), false);
        educationBox.setOnCheckedChangeListener(SubmitIDActivity.this::onEducationBoxChanged);

        // Prefills only for ID card types 0 and -1; onClickOk saves type 0, so a user who returns
        // after submitting sees their earlier entries.
        if (user.getIdCardType() == 0 || user.getIdCardType() == -1) {
            nameEdit.setText(user.getName());
            idEdit.setText(user.getIdCard());
        }

        ViewUtils.addClearButton(nameEdit);
        ViewUtils.addClearButton(idEdit);
        idInputView.setOnKeyListener(this::handleKeyInput);
        idEdit.setOnFocusChangeListener(this::onIdFocusChanged);
        idEdit.setOnClickListener(this::onIdClick);
        idEdit.setLongClickable(false);

        String text = "没有中国公民身份证，使用护照等证件认证";
        agreementText.setText(text);
        // The click span runs from the start of the trailing phrase to the end of the string, so
        // only that phrase opens PassportApplyActivity.
        agreementText.addClickSpan(this::onAgreementClick, text.indexOf("使用护照等证件认证"), text.length());

    }

    // Key codes below 11 insert text (9 is upper-cased), any other key deletes the previous character
    private void handleKeyInput(int keyCode, String str) {
        // Insertion goes at the cursor; deletion removes the single character left of the cursor
        // and does nothing at position 0.
        Editable editable = idEdit.getEditableText();
        if (keyCode < 11) {
            if (keyCode == 9) {
                str = str.toUpperCase();
            }
            editable.insert(idEdit.getSelectionStart(), str);
        } else {
            if (idEdit.getSelectionStart() > 0) {
                editable.delete(idEdit.getSelectionStart() - 1, idEdit.getSelectionStart());
            }
        }
    }

    private void onIdFocusChanged(View v, boolean hasFocus) {
        if (hasFocus)
            showIdInput();
    }

    private void onEducationBoxChanged(Checkable checkable, boolean isChecked) {
        educationCheck.setChecked(isChecked);
    }

    @SuppressWarnings("unused")
    public void checkEducation(View view) {
        // Text and box flip together; the tip shows only when education is being turned on.
        boolean isCheck = !educationCheck.isChecked();
        educationCheck.setChecked(isCheck);
        educationBox.setCheckedAnimated(isCheck, true);
        if (isCheck)
            showPopularityTip();
    }

    @SuppressWarnings("unused")
    public void checkZhiMa(View view) {
        // Unlike education, the tip here shows when the box is being turned off.
        zhimaCheck.setChecked(!zhimaCheck.isChecked());
        if (!zhimaCheck.isChecked())
            showPopularityTip();
    }

    private void onAgreementClick(View v) {
        startActivity(new Intent(this, PassportApplyActivity.class));
        enterFromTop();
    }

    private void onIdClick(View v) {
        showIdInput();
    }

    private boolean isIdKeypadShown() {
        // showIdInput moves the keypad to 0 and hideIdInput to 249 dp, so any translation under
        // 247 dp, including mid-animation, counts as shown.
        return idInputView.getTranslationY() < DensityUtils.dp2px(247);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the keypad; a later one exits through exitPage.
        if (isIdKeypadShown()) {
            hideIdInput();
            return;
        }
        exitPage();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        // On Flyme devices the navigation bar height is also subtracted when locating the keypad's
        // top edge.
        int statusOffset = FlymeUtils.isFlyme() ? DensityUtils.getNavigationBarHeight(getBaseContext()) : 0;
        if (ev.getAction() == MotionEvent.ACTION_DOWN && idInputView != null) {
            // Hides the keypad only for a tap above it and outside idEdit's vertical bounds; for
            // example, with idEdit spanning y 400 to 500, a tap at y 300 hides it. The event is
            // always passed on, so the tap still reaches its target.
            if (isIdKeypadShown() && y < ViewUtils.getScreenHeightDefault() - idInputView.getHeight() - statusOffset) {
                int loc[] = new int[2];
                idEdit.getLocationOnScreen(loc);
                if (y > loc[1] + idEdit.getHeight() || y < loc[1])
                    hideIdInput();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void hideIdInput() {
        inputShown = false;

        // Parking at 249 dp puts it past the 247 dp threshold, so isIdKeypadShown turns false once
        // the animation settles.
        ViewUtils.animateTranslationAxis(idInputView, 1, idInputView.getTranslationY(), DensityUtils.dp2px(249), 200);

        if (ViewUtils.getScreenWidthDefault() > 1000) {
            ViewUtils.animateTranslationAxis(agreementText, 1, agreementText.getTranslationY(), 0, 300);
        }
        ViewUtils.animateTranslationAxis(okButton, 1, okButton.getTranslationY(), 0, 300);

    }

    private void showIdInput() {
        inputShown = true;
        // After 10 ms, moveButtonsOut hides the system keyboard and then, 300 ms later, raises the
        // buttons by 249 dp, the same distance the keypad travels up.
        idEdit.postDelayed(SubmitIDActivity.this::moveButtonsOut, 10);
        ViewUtils.animateTranslationAxis(idInputView, 1, idInputView.getTranslationY(), 0, 200);
    }

    private void showPopularityTip() {
        if (shouldShowPopularityTip)
            ToastManager.showRes(R.string.toast_auth_id_popularity);
        shouldShowPopularityTip = false;
    }

    public void onClickOk(View view) {
        ViewUtils.disableClickTemporarily(view);
        final String name = nameEdit.getText().toString();
        if (StringUtils.isEmpty(name)) {
            ToastManager.showErrorRes(R.string.toast_auth_id_name_null);
            return;
        }
        // Upper-cased before validation, matching the keypad's upper-casing of key 9; an invalid
        // number returns here with no toast from this method.
        final String idNumber = idEdit.getText().toString().toUpperCase();
        if (!ValidateUtils.validateIDCard(idNumber))
            return;

        // Saved before any network call, so the prefill in initViews sees these values if the user
        // comes back.
        user.setIdCardType(0);
        user.setName(name);
        user.setIdCard(idNumber);
        UserSession.saveUser(user);

        // A stored order id means a payment may be pending; its state is queried first, and
        // checkPayThenNext runs only on success, so a failed query leaves the user on this page.
        String orderId = PrefsUtils.getString2("PayActivity", PayActivity.getOrderId(), null);
        if (TextUtils.isEmpty(orderId)) {
            checkPayThenNext();
        } else {
            ApiTask orderState = productRequest.getOrderState(orderId, true)
                    .startWithListener(new DefaultTaskListener() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            checkPayThenNext();
                        }

                        @Override
                        public void onFinish(ApiTask apiTask) {
                            super.onFinish(apiTask);
                            requestTasks.remove(apiTask);
                        }
                    });

            requestTasks.add(orderState);
        }
    }

    private void checkPayThenNext() {
        // Reads the registration step at call time rather than relying on the check made in
        // initData.
        if (UserSession.getRegStep().isPay()) {
            goToAuth();
        } else {
            if (payProduct != null) {
                goToPay();
            } else {
                // On-demand fetch when the prefetch has not delivered the product; goToPay runs
                // only after this request succeeds.
                ApiTask orderState = productRequest.getAuthProduct(true)
                        .startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                payProduct = (PayProductBean) result.getParcelable("product");
                                goToPay();
                            }

                            @Override
                            public void onFinish(ApiTask apiTask) {
                                super.onFinish(apiTask);
                                requestTasks.remove(apiTask);
                            }
                        });
                requestTasks.add(orderState);
            }
        }
    }

    private void goToPay() {
        // The offline check comes before verifyIdentityExists; on success the isDestroyed guard
        // keeps a closed activity from launching PayActivity with the user's data, education
        // choice and product.
        if (!NetworkUtils.isConnected(this)) {
            ToastManager.showErrorRes(R.string.toast_net_error);
            return;
        }
        addRequest(productRequest.verifyIdentityExists(user.getIdCard())
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        if (isDestroyed())
                            return;
                        Intent intent = new Intent(activity, PayActivity.class);
                        intent.putExtra("username", user.getName());
                        intent.putExtra("idcard", user.getIdCard());
                        intent.putExtra("education", educationCheck.isChecked());
                        intent.putExtra("PayProductBean", payProduct);
                        startActivity(intent);
                        enterFromTop();
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        removeRequest(apiTask);
                    }
                }));
    }

    private void goToAuth() {
        Intent intent = new Intent(activity, AuthIDActivity.class);
        intent.putExtra("username", user.getName());
        intent.putExtra("idcard", user.getIdCard());
        intent.putExtra("education", educationCheck.isChecked());
        // Unlike the redirect in initData, clearTop defaults to false here.
        intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
        startActivity(intent);
        enterFromRight();
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(StateEvent event) {
        // Finishes only when the registration step reports paid, whatever the event carries.
        if (UserSession.getRegStep().isPay())
            finish();
    }

    private void exitPage() {
        // With clearTop set, leaving replaces this page with EditRegInfoActivity (which also gets
        // clearTop) rather than popping the stack; the left-entry transition runs in both
        // branches.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(activity, EditRegInfoActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        enterFromLeft();
    }

    private void moveButtonsOut() {
        KeyboardUtils.hideKeyboard(activity, idEdit);
        agreementText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ViewUtils.getScreenWidthDefault() > 1000) {
                    ViewUtils.animateTranslationAxis(agreementText, 1, agreementText.getTranslationY(), -DensityUtils.dp2px(249), 300);
                }
                ViewUtils.animateTranslationAxis(okButton, 1, okButton.getTranslationY(), -DensityUtils.dp2px(249), 300);
            }
        }, 300);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 shows the auth error layout; dialog 1 asks for confirmation, and its cancel
        // button leaves through exitPage. Other ids fall through to the default.
        switch (id) {
            case 0:
                return new BaseDialog(activity) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        return LayoutInflater.from(activity).inflate(R.layout.dialog_auth_id_error, parent, false);
                    }
                };
            case 1:
                return new ConfirmDialog(activity, R.string.auth_back_tip) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View content = super.createContentView(parent);
                        setButtonTexts(R.string.auth_back_dialog_sure, R.string.auth_back_dialog_cancel);
                        return content;
                    }

                    @Override
                    protected void onCancelClick(View v) {
                        super.onCancelClick(v);
                        exitPage();
                    }
                };
        }
        return super.onCreateDialog(id);
    }
}
