/*
 * Collects a real name and an ID card number and runs identity verification during registration,
 * with a payment step before it when the registration step says payment is still due. The ID field
 * is typed through a custom IDInputView panel that slides up from below instead of using the
 * system keyboard; whether the panel is open is known only from its translationY, and btnOk is
 * slid up by the panel height so it stays visible. onClickOk validates the input, then either
 * verifies at once or opens PayActivity with the product prefetched in onCreate, and a successful
 * payment returns through onActivityResult to resume verification. Leaving the page asks for
 * confirmation first.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.InputMethodManager;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.AlertDialog;
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.IDInputView;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.EditText;

public class AuthIDActivity extends BaseActivity {

    private UserApi userApi;
    private PayApi payApi;
    /**
     * Read once when the activity is created; onClickOk writes the name and ID number back into
     * this object before authIdCard sends them.
     */
    private User user = UserApi.getLoginUser();

    private View btnOk;
    private EditText editName;
    private EditText editID;
    private IDInputView inputView;
    private CheckedTextView checkZhima, checkEducation;

    /**
     * Filled asynchronously by the request made in onCreate and null until that request completes,
     * which is why onClickOk has a branch that fetches it again.
     */
    private PayProduct regPay = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_auth_id);

        userApi = new UserApi(mContext);
        payApi = new PayApi(mContext);
        // Fetched up front so the payment page can open without waiting when the user presses OK.
        payApi.getAuthProduct(false).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                regPay = apiResult.getParcelable("regPay");
            }
        });

        initLayout();

        // While the system keyboard is visible, btnOk is moved up by the keyboard height, and it
        // returns to 0 when the keyboard hides, so the button stays above the keyboard.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(btnOk, 1,
                        btnOk.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnOk, 1,
                        btnOk.getTranslationY(), 0, 300);
            }
        });
    }

    private void initLayout() {
        btnOk = findViewById(R.id.btn_ok);
        editName = (EditText) findViewById(R.id.edit_name);
        editID = (EditText) findViewById(R.id.edit_id);
        inputView = (IDInputView) findViewById(R.id.view_input);
        checkZhima = (CheckedTextView) findViewById(R.id.check_zhima);
        checkEducation = (CheckedTextView) findViewById(R.id.check_education);

        editName.setText(user.getName());
        editID.setText(user.getIdCard());

        ViewUtils.addClearDrawableRightWatcher(editName);
        ViewUtils.addClearDrawableRightWatcher(editID);

        // Key indices below 11 insert the key's value at the cursor, with index 9 upper-cased
        // first; any other index deletes the single character before the cursor, and nothing
        // happens when the cursor is already at the start.
        inputView.setOnKeyListener(new IDInputView.OnKeyListener() {
            @Override
            public void onKeyDown(int index, String value) {
                Editable editable = editID.getEditableText();
                if (index < 11) {
                    if (index == 9)
                        value = value.toUpperCase();
                    editable.insert(editID.getSelectionStart(), value);
                } else if (editID.getSelectionStart() > 0) {
                    editable.delete(editID.getSelectionStart() - 1,
                            editID.getSelectionStart());
                }
            }
        });
        // Opening the panel on both focus and click is needed because a click on a field that
        // already has focus produces no focus change.
        editID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showIDInputKeyBoard();
                }
            }
        });
        editID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIDInputKeyBoard();
            }
        });
        // With long click disabled, the text selection and paste menu cannot open, so text reaches
        // the field only through the panel or the stored value.
        editID.setLongClickable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on ACTION_DOWN while the panel is open. Touches in the bottom
        // inputView.getHeight() pixels of the screen, which is the panel itself, are left alone; a
        // touch above that hides the panel unless its y falls within editID's vertical bounds.
        // Example: editID at screen y 400 with height 100 keeps the panel for y 400 to 500 and
        // hides it for y 300 or 600.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && inputView != null
                && isIdInputShowing()) {//当身份证输入框显示时判断点击事件
            if (ev.getY() < ViewUtils.getScreenHeight() - inputView.getHeight()) {
                int[] point = new int[2];
                editID.getLocationOnScreen(point);
                if (ev.getY() > point[1] + editID.getHeight() || ev.getY() < point[1]) {//点击在输入框的上下方隐藏输入框
                    hideIDInputKeyBoard();
                }
            }

        }
        return super.dispatchTouchEvent(ev);//一定要记得调用，否则所有的子view会失去该功能
    }

    private boolean isIdInputShowing() {
        // The panel is fully hidden at a translation of d2p(249) and fully shown at 0. Any value
        // below d2p(247) counts as showing, so a panel still part way through either animation is
        // treated as open.
        return inputView.getTranslationY() < Utils.d2p(247);
    }

    private void hideIDInputKeyBoard() {
        // Slides the panel back down to its hidden offset and returns btnOk to its resting
        // position, undoing both moves made by showIDInputKeyBoard.
        ViewUtils.translationAnimator(inputView, 1,
                inputView.getTranslationY(), Utils.d2p(249), 200);
        ViewUtils.translationAnimator(btnOk, 1,
                btnOk.getTranslationY(), 0, 300);
    }

    private void showIDInputKeyBoard() {
        // The panel starts sliding up immediately. The system keyboard is hidden 10 ms later, and
        // btnOk begins rising by the panel height 300 ms after that.
        editID.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager.hideSoftInput(mContext, editID);
                btnOk.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.translationAnimator(btnOk, 1,
                                btnOk.getTranslationY(), -Utils.d2p(249), 300);
                    }
                }, 300);
            }
        }, 10);
        ViewUtils.translationAnimator(inputView, 1,
                inputView.getTranslationY(), 0, 200);
    }

    public void checkZhiMa(View view) {
        // Unchecking either option calls showPopularityToast; checking it shows nothing.
        checkZhima.setChecked(!checkZhima.isChecked());
        if (!checkZhima.isChecked()) {
            showPopularityToast();
        }
    }

    public void checkEducation(View view) {
        checkEducation.setChecked(!checkEducation.isChecked());
        if (!checkEducation.isChecked()) {
            showPopularityToast();
        }
    }

    /**
     * Cleared after the first call, so the toast appears at most once per activity instance,
     * whichever option was unchecked first.
     */
    boolean isShowPopularityToast = true;
    private void showPopularityToast() {
        if (isShowPopularityToast) {
            TopToast.make(R.string.auth_id_info_popularity, 2000).setBackgroundColor(getResources().getColor(R.color.bg_yellow)).show();
        }
        isShowPopularityToast = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first; only when the panel is hidden does it show confirmation
        // dialog 1.
        if (isIdInputShowing()) {
            hideIDInputKeyBoard();
        } else
            showDialog(1);
    }

    public void onClickOk(View v) {
        ViewUtils.preventMultipleClicks(v);
        final String name = editName.getText().toString();
        if (StringUtils.isEmpty(name)) {
            TopToast.makeError(R.string.auth_id_tip_name_empty).show();
        } else {
            // Upper-cased before validation and storage, the same casing the panel applies to key
            // index 9.
            String idNo = editID.getText().toString().toUpperCase();
            if (ValidateUtils.validateIDCard(idNo)) {
                // The user object is updated only after the ID passes validation.
                user.setName(name);
                user.setIdCard(idNo);

                // Three routes: payment already done goes straight to verification; a fetched
                // product goes to payment; otherwise the product is fetched again and payment
                // opens when that request completes.
                RegStep regStep = UserApi.getRegStep();
                if (regStep.isPay()) {
                    authIdCard();
                } else if (regPay != null) {
                    goToPay();
                } else {//认证费用尚未获取时重新获取
                    payApi.getAuthProduct(true).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            regPay = apiResult.getParcelable("regPay");
                            goToPay();
                        }
                    });
                }
            }
        }
    }

    private void authIdCard() {
        userApi.authIdCard(user.getName(), user.getIdCard(),
                checkEducation.isChecked(), false).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                //认证成功
                regComplete();
            }

            @Override
            public void onError(ApiResult apiResult) {
                // Error code 21010 shows the ID error dialog (id 0) in place of the default
                // handling in BaseCallBack.onError.
                if (apiResult.getCode() == 21010) {
                    showDialog(0);
                } else
                    super.onError(apiResult);
            }
        });
    }

    //去支付
    private void goToPay() {
        Intent intent = new Intent(mContext, PayActivity.class);
        intent.putExtra("PayProduct", regPay);
        startActivityForResult(intent, 1001);
        overridePendingTransitionBottomEnter();
    }

    private void regComplete() {
        Intent intent = new Intent(mContext, RegCompleteActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back on the
        // completion page cannot return into the registration screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    private void authCancel() {
        // With the clearTop extra, cancelling opens EditRegInfoActivity, passes the flag on, and
        // finishes this page. Otherwise super.onBackPressed is called, which skips this class's
        // own override and its confirmation dialog.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(mContext, EditRegInfoActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else
            super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = new AlertDialog(mContext){
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        return LayoutInflater.from(mContext).inflate(R.layout.dialog_auth_id_card_error, parent, false);
                    }
                };
                break;
            case 1:
                dialog = new ConfirmDialog(mContext, R.string.auth_id_cancel) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        View view = super.onCreateView(parent);
                        setButtonText(R.string.auth_id_sure, R.string.auth_id_cancel_sure);
                        return view;
                    }

                    @Override
                    protected void onCancel(View v) {
                        super.onCancel(v);
                        authCancel();
                    }
                };
                break;
            default:
                dialog =  super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.view_top), statusBarH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used by goToPay, so only a successful payment from that page
        // resumes the flow.
        if (requestCode == 1001 && resultCode == RESULT_OK) {//支付成功
            paySuccess();
        }
    }

    /*支付成功后*/
    private void paySuccess() {
        // If the registration step already records the ID card, it goes straight to completion;
        // otherwise it verifies now that payment has been made.
        RegStep regStep = UserApi.getRegStep();
        if (regStep.isIdCard()) {
            regComplete();
        } else {
            authIdCard();
        }
    }
}
