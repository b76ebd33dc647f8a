/*
 * Collects a real name and ID-card number, charges for ID verification when the registration step
 * is not yet paid, then submits the verification and opens the completion screen. onClickOk
 * validates the input and branches on RegStep.isPay(). A paid step goes straight to authIdCard.
 * Otherwise the regPay product, prefetched in onCreate or fetched on demand, drives a chain of
 * dialogs: a pay summary, then a pay-type choice, then a price-changed confirmation if the
 * server's amount differs. payListener closes the loop by calling authIdCard after a successful
 * payment. A custom keypad for the ID field slides in and out by translationY, and btnOk is moved
 * so it stays above whichever keyboard is visible.
 */
package me.jaldavan;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.entity.WeiXinPayInfo;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.InputMethodManager;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.AlertDialog;
import me.jaldavan.view.IDInputView;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.EditText;

public class AuthIDActivity extends BaseActivity {

    private EditText editName, editID;
    private IDInputView inputView;
    private View btnOk;
    private UserApi userApi;
    /**
     * The shared login user is edited in place: onClickOk writes the entered name and ID into it,
     * and authIdCard reads them back from it.
     */
    private User user = UserApi.getLoginUser();
    private CheckedTextView checkZhima, checkEducation;
    private PayApi payApi;
    /**
     * Product shown by all the pay dialogs; it stays null until a getAuthProduct callback fills
     * it, and onClickOk opens DIALOG_PAY directly only when it is non-null, otherwise after
     * refetching it.
     */
    private PayProduct regPay = null;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //6.0以上使用透明状态栏
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_authid);

        userApi = new UserApi(mContext);
        payApi = new PayApi(mContext);
        // Prefetched with false so a later tap on OK can open the pay dialog at once; onClickOk
        // fetches again with true if this result has not arrived.
        payApi.getAuthProduct(false).exec(new BaseCallBack(){
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                regPay = apiResult.getParcelable("regPay");
            }
        });

        initLayout();

        // Keeps btnOk on top of the system keyboard: it rises by the keyboard height h and slides
        // back to 0 when the keyboard closes.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int h) {
                ViewUtils.translationAnimator(btnOk, 1, btnOk.getTranslationY(), -h, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnOk, 1, btnOk.getTranslationY(), 0, 300);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initLayout() {
        btnOk = findViewById(R.id.btnOk);
        editName = (EditText) findViewById(R.id.editName);
        editID = (EditText) findViewById(R.id.editID);
        inputView = (IDInputView) findViewById(R.id.idInputView);
        checkZhima = (CheckedTextView) findViewById(R.id.checkZhima);
        checkEducation = (CheckedTextView) findViewById(R.id.checkEducation);

        // Prefilled from the login user, so values saved by an earlier onClickOk reappear here.
        editName.setText(user.getName());
        editID.setText(user.getIdCard());
        ViewUtils.addClearDrawableRightWatcher(editName);
        ViewUtils.addClearDrawableRightWatcher(editID);
        // The custom keypad edits editID directly through its Editable at the cursor, so entering
        // the ID never needs the system keyboard.
        inputView.setOnKeyListener(new IDInputView.OnKeyListener() {
            @Override
            public void onKeyDown(int keyCode, String keyNum) {
                Editable editable = editID.getEditableText();
                // Key codes 0 to 10 carry text to insert; 11 and above act as backspace and delete
                // the character before the cursor. For example, "123" with the cursor at 3 becomes
                // "12", and nothing happens when the cursor is at 0.
                if (keyCode < 11) {
                    //X为特殊按键（大写）
                    if(keyCode == 9){
                        // Key 9 is upper-cased, so this key always inserts a capital letter.
                        keyNum = keyNum.toUpperCase();
                    }
                    editable.insert(editID.getSelectionStart(), keyNum);
                } else {
                    if (editID.getSelectionStart() > 0) {
                        editable.delete(editID.getSelectionStart() - 1, editID.getSelectionStart());
                    }
                }
            }
        });

        // Both focus and click open the keypad, because a click on a field that already has focus
        // fires no focus change.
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
        editID.setLongClickable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the keypad is showing, a touch-down above the keypad's top edge and outside
        // editID's vertical band hides it; touches on the keypad itself are left alone. Example:
        // on a 1920-pixel screen with a 600-pixel keypad, the top edge is 1320, so a touch at
        // y=1400 is ignored and a touch at y=300 away from the field hides the keypad. The event
        // is always dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && inputView != null && isIdInputShowing()) {
            //点击软键盘区域，键盘不会收起，只会收起自定义键盘
            if (ev.getY() < ViewUtils.getScreenHeight() - inputView.getHeight()) {
                int[] location = new int[2];
                editID.getLocationOnScreen(location);
                //点击其他区域收起键盘
                if (ev.getY() > location[1] + editID.getHeight() || ev.getY() < location[1]) {
                    hideIDInputKeyBoard();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isIdInputShowing() {
        // The keypad's hidden position is Utils.d2p(249), so any translation below d2p(247) counts
        // as showing, including partway through a slide animation.
        return inputView.getTranslationY() < Utils.d2p(247);
    }

    private void hideIDInputKeyBoard(){
        // Slides the keypad down to its hidden offset and drops btnOk back to rest, reversing
        // showIDInputKeyBoard.
        ViewUtils.translationAnimator(inputView, 1, inputView.getTranslationY(), Utils.d2p(249), 200);

        ViewUtils.translationAnimator(btnOk, 1, btnOk.getTranslationY(), 0, 300);
    }

    /**
     * 显示自定义键盘前，隐藏原键盘
     */
    private void showIDInputKeyBoard() {
        // The system keyboard is hidden 10 ms after this call. 300 ms after that, btnOk is lifted
        // to -d2p(249), so it ends above the keypad rather than at the 0 that onSoftInputHidden
        // animates it to.
        editID.postDelayed(new Runnable() {
            @Override
            public void run() {
                //隐藏弹出键盘
                InputMethodManager.hideSoftInput(mContext, editID);

                btnOk.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.translationAnimator(btnOk, 1, btnOk.getTranslationY(), -Utils.d2p(249), 300);
                    }
                }, 300);
            }
        }, 10);

        // The keypad starts sliding up at once, without waiting for the delayed steps above.
        ViewUtils.translationAnimator(inputView, 1, inputView.getTranslationY(), 0, 200);
    }

    /**
     * Toggles the check. Unchecking this or the education option shows the tip toast, but at most
     * once per activity instance, because showPopularityToast clears its flag.
     */
    public void checkZhiMa(View v){
        checkZhima.setChecked(!checkZhima.isChecked());
        if(!checkZhima.isChecked()){
            showPopularityToast();
        }
    }

    public void checkEducation(View v){
        checkEducation.setChecked(!checkEducation.isChecked());
        if(!checkEducation.isChecked()){
            showPopularityToast();
        }
    }

    /**
     * True until the first tip toast; checkZhiMa and checkEducation share this single showing.
     */
    boolean isShowPopularityToast = true;
    private void showPopularityToast(){
        if(isShowPopularityToast){
            TopToast.make(R.string.authid_popularity_tips, 2000).setBackgroundColor(getResources().getColor(R.color.topErrorBackground)).show();
        }
        isShowPopularityToast = false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the custom keypad if it is showing, and that consumes the press.
        if (isIdInputShowing()) {
            hideIDInputKeyBoard();
        } else {
            //注册界面已经回收
            if(getIntent().getBooleanExtra("clearTop", false)){
                Intent intent = new Intent(mContext, EditRegInfoActivity.class);
                intent.putExtra("clearTop", true);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }
            // The back slide animation is applied on both branches.
            overridePendingTransitionBack();
        }
    }

    public void onClickOk(View v) {
        ViewUtils.preventMultipleClicks(v);

        String name = editName.getText().toString();
        if (StringUtils.isEmpty(name)) {
            TopToast.makeError(R.string.error_name_empty).show();
            return;
        }

        // Upper-cased before validation, so the value that is checked and saved uses capital
        // letters even if lower case was prefilled.
        String idCard = editID.getText().toString().toUpperCase();
        if (!ValidateUtils.validateIDCard(idCard)) {
            return;
        }

        // Written to the shared user only after both checks have passed.
        user.setName(name);
        user.setIdCard(idCard);

        RegStep step = UserApi.getRegStep();
        // A paid registration step skips payment. Otherwise a prefetched product opens the pay
        // dialog at once, or the product is fetched now and the dialog opened in its callback.
        if (step.isPay()) {
            authIdCard();
        } else if(regPay != null){
            showDialog(DIALOG_PAY);
        } else {
            payApi.getAuthProduct(true).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);
                    regPay = apiResult.getParcelable("regPay");
                    showDialog(DIALOG_PAY);
                }
            });
        }
    }

    private void authIdCard() {
        // Sends the stored name and ID together with the education check state; on success it
        // moves on to the completion screen.
        userApi.authIdCard(user.getName(), user.getIdCard(), checkEducation.isChecked(), false).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                regComplete();
            }

            // Server code 21010 opens the bound-ID-card dialog; every other error goes to
            // BaseCallBack's default handling.
            @Override
            public void onError(ApiResult apiResult) {
                //身份证已被绑定
                if (apiResult.getCode() == 21010) {
                    //弹窗
                    showDialog(DIALOG_BOUNDIDCARD);
                } else {
                    super.onError(apiResult);
                }
            }
        });
    }

    private void regComplete() {
        // 注册完成
        Intent intent = new Intent(mContext, RegCompleteActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the completion screen out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    /**
     * Ids for the managed dialogs. They must not clash with BaseActivity's progress-dialog id,
     * which both onCreateDialog overrides pass on to super.
     */
    private final static int DIALOG_BOUNDIDCARD = 1, DIALOG_PAY = 2, DIALOG_CHOOSE_PAY_TYPE = 3, DIALOG_PAY_PRICE_CHANGED = 4;

    /**
     * Shared by both pay providers and by the price-changed dialog: a successful payment of any
     * order continues into authIdCard.
     */
    PayApi.PayListener payListener = new PayApi.PayListener() {
        @Override
        public void onSuccess(String orderNo) {
            authIdCard();
        }
    };

    @Nullable
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_PAY_PRICE_CHANGED:
                dialog = new AlertDialog(mContext) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        ViewGroup rootView = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.dialog_pay_price_changed, parent, false);

                        TextView tvPrice = (TextView)rootView.findViewById(R.id.tvPrice);
                        SpannableString price = new SpannableString(getString(R.string.pay_price_changed, regPay.getPrice() + ""));
                        // The colour span covers the first occurrence of the price text in the
                        // formatted message; e.g. a price of 9.9 becomes "9.9", and the span
                        // covers those 3 characters wherever they first appear.
                        int start = price.toString().indexOf(regPay.getPrice() + "");
                        price.setSpan(new ForegroundColorSpan(0xFFFB5233), start, start + (regPay.getPrice() + "").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvPrice.setText(price);

                        return rootView;
                    }

                    @Override
                    public void onConfirm(View v) {
                        // The bundle carries the pay type, the order number and a payInfo whose
                        // type depends on the pay type: a String for type 0, a WeiXinPayInfo
                        // parcelable for type 1. Confirming pays the order already created at the
                        // new price.
                        int payType = args.getInt("payType");
                        String orderNo = args.getString("orderNo");
                        //0：支付宝，1：微信
                        if(payType == 0){
                            String payInfo = args.getString("payInfo");
                            payApi.callAliPay(mContext, payListener, payInfo, orderNo);
                        } else if(payType == 1){
                            WeiXinPayInfo payInfo = args.getParcelable("payInfo");
                            payApi.callWeiXinPay(mContext, payListener, payInfo, orderNo);
                        }
                        super.onConfirm(v);
                    }
                };
                break;
        }
        return dialog == null ? super.onCreateDialog(id, args) : dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_BOUNDIDCARD:
                dialog = new AlertDialog(mContext) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        return LayoutInflater.from(mContext).inflate(R.layout.dialog_bound_idcard, parent, false);
                    }
                };
                break;
            case DIALOG_PAY:
                dialog = new AlertDialog(mContext) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        ViewGroup rootView = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.dialog_authid_charge, parent, false);

                        TextView tvOriginalPrice = (TextView)rootView.findViewById(R.id.tvOriginalPrice);
                        // The original price is shown struck through beside the current price.
                        tvOriginalPrice.setText("￥" + regPay.getOriginalPrice());
                        tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                        TextView tvPrice = (TextView)rootView.findViewById(R.id.tvPrice);
                        SpannableString price = new SpannableString(getString(R.string.pay, regPay.getPrice() + ""));
                        // Text from index 4 to the end is drawn at 16 dip, so the formatted pay
                        // string needs at least four characters; a shorter one would make setSpan
                        // throw.
                        price.setSpan(new AbsoluteSizeSpan(16, true), 4, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvPrice.setText(price);
                        return rootView;
                    }

                    @Override
                    public void onConfirm(View v) {
                        showDialog(DIALOG_CHOOSE_PAY_TYPE);
                        super.onConfirm(v);
                    }
                };
                break;
            case DIALOG_CHOOSE_PAY_TYPE:
                dialog = new AlertDialog(mContext) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        ViewGroup rootView = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_pay_type, parent, false);
                        TextView tvPrice = (TextView)rootView.findViewById(R.id.tvPrice);
                        tvPrice.setText(regPay.getPrice() + "元");
                        return rootView;
                    }

                    @Override
                    public void onConfirm(View v) {
                        // Radio index 0 requests an AliPay order and index 1 a WeiXin order. Each
                        // callback compares the server's cash with regPay's price before paying.
                        if(getRadioIndex() == 0){
                            payApi.getAliPayOrder(regPay.getId()).exec(new BaseCallBack(){
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    String payInfo = apiResult.getString("payInfo");
                                    String orderNo = apiResult.getString("orderNo");
                                    float cash = apiResult.getFloat("cash");
                                    // This is an exact float comparison. Any difference stores the
                                    // new amount in regPay and asks for confirmation through
                                    // DIALOG_PAY_PRICE_CHANGED, with the order details in a
                                    // bundle; an equal amount launches payment directly.
                                    if(cash != regPay.getPrice()){
                                        regPay.setPrice(cash);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("payType", 0);
                                        bundle.putString("orderNo", orderNo);
                                        bundle.putString("payInfo", payInfo);
                                        showDialog(DIALOG_PAY_PRICE_CHANGED, bundle);
                                    } else {
                                        payApi.callAliPay(mContext, payListener, payInfo, orderNo);
                                    }
                                }
                            });
                        } else if(getRadioIndex() == 1){
                            payApi.getWinXinPayOrder(regPay.getId()).exec(new BaseCallBack(){
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    WeiXinPayInfo payInfo = apiResult.getParcelable("payInfo");
                                    String orderNo = apiResult.getString("orderNo");
                                    float cash = apiResult.getFloat("cash");
                                    // Same price check as the AliPay branch, but the WeiXin
                                    // payInfo is passed on as a parcelable.
                                    if(cash != regPay.getPrice()){
                                        regPay.setPrice(cash);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("payType", 1);
                                        bundle.putString("orderNo", orderNo);
                                        bundle.putParcelable("payInfo", payInfo);
                                        showDialog(DIALOG_PAY_PRICE_CHANGED, bundle);
                                    } else {
                                        payApi.callWeiXinPay(mContext, payListener, payInfo, orderNo);
                                    }
                                }
                            });
                        }
                        // The dialog closes at once; the order request finishes later in its
                        // callback.
                        super.onConfirm(v);
                    }
                };
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    protected void transparentStatusBar(int statusBarH){
        super.transparentStatusBar(statusBarH);

        View actionbar = findViewById(R.id.actionbar);
        // Adds the status-bar height to the action bar's top padding and height, because
        // BaseActivity lets the layout extend under the transparent status bar.
        ViewUtils.addTopPaddingAndHeight(actionbar, statusBarH);
    }
}
