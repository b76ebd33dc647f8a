/*
 * Runs the paid step of registration. It shows the product price, lets the user pick one of three
 * payment channels, and creates a charge order on the server. It then hands the order to a payment
 * SDK or to a page that returns a result, and polls the order state until the server confirms
 * payment. The pending order number is stored in preferences under the per-user key from
 * getOrderId, so a later onClickOk or onStart can recheck that order instead of creating a new
 * one. The verifying flag marks an active poll and blocks new submits, extra checks and plain back
 * navigation; the paid flag makes any running poll stop. On confirmed payment the stored order is
 * cleared and a StateEvent is posted; the user then returns to the passport apply screen, or the
 * ID card is updated before the completion screen opens, or the user is sent to AuthIDActivity.
 */
package me.jaldavan.ui.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import me.jaldavan.R;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.WeiXinPayInfo;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.LoadingDialog;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.wxapi.WXPayEntryActivity;

public class PayActivity extends BaseActivity {

    private UserApi requestHelper;
    private PaymentApi payHelper;
    /**
     * Created lazily by showLoading and reused afterwards; dismissLoading expects showLoading to
     * have run at least once.
     */
    private LoadingDialog loadingDialog2;
    /**
     * Kept in a field so the next poll can dismiss this dialog before querying again, and so
     * payCallback.onFailure can close it.
     */
    private ConfirmDialog payFailDialog;
    /**
     * Kept in a field so a new poll can dismiss an open network error dialog once the network is
     * back.
     */
    private ConfirmDialog netErrorDialog;
    /**
     * Read once when the activity is constructed; initData finishes the screen when it is null.
     */
    private User user = UserSession.getUser();
    /**
     * Null until it is read from the intent extra or fetched; createOrderAndPay fetches it again
     * if it is still null when the user submits.
     */
    private PayProductBean product = null;
    /**
     * When true, pollPayResult stops at its next step and checkPayStatus does nothing.
     * payCallback.onFailure sets it; each new charge order and payCallback.onSuccess clear it.
     */
    private boolean paid;
    /**
     * Besides being the submit view, it serves as the host whose postDelayed schedules the next
     * poll on the main thread.
     */
    private View submitButton;
    /**
     * True from the start of pollPayResult until polling ends or a query fails. While it is set,
     * onClickOk shows a toast, checkPayStatus returns, and back asks for confirmation.
     */
    private boolean verifying;

    /**
     * Only one loading dialog exists at a time; a second call just swaps the message. The dialog
     * cannot be cancelled by the user, so it stays until polling dismisses it.
     */
    private void showLoading(String msg) {
        if (loadingDialog2 == null) {
            loadingDialog2 = new LoadingDialog(this, msg);
            loadingDialog2.setCancelable(false);
            loadingDialog2.setCanceledOnTouchOutside(false);
        } else {
            loadingDialog2.setMessage(msg);
        }
        if (!loadingDialog2.isShowing()) loadingDialog2.show();
    }

    /**
     * Waits one second between order-state queries so the server has time to record the payment.
     */
    private void pollPayResultDelayed(String orderId, int tryCount, boolean negative) {
        submitButton.postDelayed(() -> retryPollPayResult(orderId, tryCount, negative), 1000);
    }

    private void retryPollPayResult(String orderId, int tryCount, boolean negative) {
        pollPayResult(orderId, tryCount, negative);
    }

    /**
     * tryCount is the number of queries left, and negative means show the pay-fail dialog when
     * they run out. For example, with 3 the method queries at 3, 2 and 1, each retry one second
     * after the last unpaid answer. The unpaid answer at 1 gives retryCount 0, which re-enters
     * here immediately, dismisses the loading dialog and shows dialog type 2.
     */
    private void pollPayResult(final String orderId, final int tryCount, final boolean negative) {
        verifying = true;
        // Out of attempts. A tryCount of -1 from onFailure also ends here.
        if (tryCount <= 0) {
            verifying = false;
            dismissLoading();
            if (negative) showStatusDialog(2);
            return;
        }
        if (payFailDialog != null && payFailDialog.isShowing()) payFailDialog.dismiss();

        // A payment failure reported through payCallback sets paid, which ends the poll quietly.
        if (paid) {
            verifying = false;
            dismissLoading();
            return;
        }

        // With no network, the user gets a dialog whose confirm button restarts the check through
        // checkPayStatus.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            verifying = false;
            dismissLoading();
            ToastManager.showErrorRes(R.string.toast_net_error);
            showStatusDialog(1);
            return;
        }

        if (netErrorDialog != null && netErrorDialog.isShowing()) netErrorDialog.dismiss();

        ApiTask task = payHelper.getOrderState(orderId, false).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                // A missing paySuccess field counts as not paid.
                if (result.getBooleanWithDefault("paySuccess", false)) {
                    onPaySuccess();
                } else {
                    if (!paid) {
                        int retryCount = tryCount - 1;
                        if (retryCount > 0) {
                            pollPayResultDelayed(orderId, retryCount, negative);
                        } else {
                            // At zero the call is made without delay so the out-of-attempts branch
                            // runs at once.
                            pollPayResult(orderId, retryCount, negative);
                        }
                        // Returns before clearing verifying, so the flag stays set while a retry
                        // is pending.
                        return;
                    } else {
                        dismissLoading();
                    }
                }
                verifying = false;
            }

            @Override
            public void onFailure(ApiResult result, boolean cancel) {
                super.onFailure(result, cancel);
                verifying = false;
                // A failed query ends polling at once; the pay-fail dialog appears only when
                // cancel is true.
                pollPayResult(orderId, -1, cancel);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }

            @Override
            public void onCancel() {
                // A cancelled query is routed through onFailure with cancel false, so polling ends
                // without the pay-fail dialog.
                onFailure(null, false);
            }
        });
        requestTasks.add(task);
    }

    private void dismissLoading() {
        loadingDialog2.dismiss();
    }

    /**
     * Opens ID verification with whatever identity data was collected and closes this screen.
     * identityCount is added only when positive, so -1 leaves it out. clearTop is passed on from
     * this screen's own intent.
     */
    private void openAuthId(String username, String idCard, boolean isStudent, int cardCount) {
        Intent intent = new Intent(activity, AuthIDActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("idcard", idCard);
        intent.putExtra("education", isStudent);
        if (cardCount > 0) intent.putExtra("identityCount", cardCount);
        intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
        startActivity(intent);
        enterFromRight();
        finish();
    }

    /**
     * The checks run in order: debounce the view, refuse while verifying, record the event, and
     * redirect if registration is already paid. The order stored from an earlier attempt is
     * checked first so a paid order is not charged again; with none stored, a new order is
     * created.
     */
    public void onClickOk(View view) {
        ViewUtils.disableClickTemporarily(view);

        if (verifying) {
            ToastManager.showErrorRes(R.string.toast_verifting);
            return;
        }

        EventTracker.trackStartService(this, true);

        if (checkRegStep()) return;

        String orderId = PrefsUtils.getString2("PayActivity", getOrderId(), null);
        if (TextUtils.isEmpty(orderId)) {
            createOrderAndPay();
            return;
        }

        // A stored order that is not yet paid is not resumed; a fresh order is created instead.
        ApiTask task = payHelper.getOrderState(orderId, true).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                if (result.getBooleanWithDefault("paySuccess", false)) {
                    onPaySuccess();
                } else {
                    createOrderAndPay();
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });
        requestTasks.add(task);
    }

    /**
     * Uses the loaded product when there is one; otherwise it fetches the product, shows its price
     * and then opens the channel dialog.
     */
    private void createOrderAndPay() {
        if (product != null) {
            showPayMethodDialog(product);
        } else {
            ApiTask task = payHelper.getAuthProduct(true).startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    product = (PayProductBean) result.getParcelable("product");
                    showPrice(product, null);
                    showPayMethodDialog(product);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    requestTasks.remove(task);
                }
            });
            requestTasks.add(task);
        }
    }

    /**
     * The stored order is removed first, so a later onStart finds nothing to poll.
     */
    private void onPaySuccess() {
        PrefsUtils.remove("PayActivity", getOrderId());
        EventBus.getDefault().post(new StateEvent(1));
        verifyIdentity();
    }

    /**
     * Picks the next screen after payment. Coming from passport apply, it returns there. If
     * username or ID number is missing, it opens AuthIDActivity. Otherwise it submits the ID card
     * and opens the completion screen on success. isStudent defaults to true when the extra is
     * absent.
     */
    private void verifyIdentity() {
        String username = getIntent().getStringExtra("username");
        String idCard = getIntent().getStringExtra("idcard");
        boolean isStudent = getIntent().getBooleanExtra("education", true);

        if (fromSource == EnterSource.FROM_PASSPORT_APPLY.getValue()) {
            Intent intent = new Intent(this, PassportApplyActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings back the existing passport apply screen and drops
            // the screens above it; the ID check is skipped.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            fadeIn();
            finish();
            return;
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(idCard)) {
            openAuthId(username, idCard, isStudent, -1);
            return;
        }

        showLoading("正在校验身份...");
        ApiTask task = requestHelper.updateIdCard(username, idCard, isStudent, false)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        openRegComplete();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean cancel) {
                        // Code 21010 gets its own toast after 500 ms instead of the default
                        // failure handling. In either case the user goes on to AuthIDActivity with
                        // the identityCount the server returned.
                        if (result.getCode() == 21010) {
                            ToastManager.showErrorResDelayed(R.string.dialog_auth_id_error, 500);
                        } else {
                            super.onFailure(result, cancel);
                        }

                        int cardCount = result.getInt("identityCount");
                        openAuthId(username, idCard, isStudent, cardCount);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                });
        requestTasks.add(task);
    }

    private void openRegComplete() {
        Intent intent = new Intent(activity, RegCompleteActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to payment.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        enterFromRight();
        finish();
    }

    /**
     * Type 1 is the network error dialog, 2 the unclear payment result and 5 the exit confirmation
     * while verifying; any other value shows nothing. Types 1 and 2 are kept in fields so polling
     * can dismiss them, cannot be cancelled, and restart checkPayStatus from their confirm button.
     * Type 5 only blocks outside touches and finishes the screen on confirm.
     */
    protected void showStatusDialog(int type) {
        ConfirmDialog dialog;
        switch (type) {
            case 1:
                netErrorDialog = new ConfirmDialog(this, R.string.dialog_net_error) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View view = super.createContentView(parent);
                        setButtonTexts("我已检查网络", "取消");
                        return view;
                    }

                    @Override
                    public void onConfirmClick(View view) {
                        super.onConfirmClick(view);
                        checkPayStatus();
                    }
                };
                netErrorDialog.setCancelable(false);
                netErrorDialog.setCanceledOnTouchOutside(false);
                dialog = netErrorDialog;
                break;
            case 2:
                payFailDialog = new ConfirmDialog(this, R.string.dialog_pay_net_error) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View view = super.createContentView(parent);
                        setButtonTexts("支付成功", "支付失败");
                        return view;
                    }

                    @Override
                    public void onConfirmClick(View view) {
                        super.onConfirmClick(view);
                        checkPayStatus();
                    }
                };
                payFailDialog.setCancelable(false);
                payFailDialog.setCanceledOnTouchOutside(false);
                dialog = payFailDialog;
                break;
            case 5:
                dialog = new ConfirmDialog(this, R.string.toast_verifting_exit) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View view = super.createContentView(parent);
                        setButtonTexts("确定退出", "取消");
                        return view;
                    }

                    @Override
                    public void onConfirmClick(View view) {
                        super.onConfirmClick(view);
                        finish();
                    }
                };
                dialog.setCanceledOnTouchOutside(false);
                break;
            default:
                return;
        }
        dialog.show();
    }

    /**
     * Index 0, 1 and 2 each request a charge order from a different channel. On success, the
     * orderNo is stored under the per-user key and paid is cleared. The returned cash is then
     * compared with the displayed price. If they differ, the product price is updated, the page
     * price refreshed, and the user confirms in showPayChangeDialog before paying; otherwise
     * payment starts directly. Index 2 opens a page with request code 1001, which onActivityResult
     * handles.
     */
    protected void showPayMethodDialog(PayProductBean product) {
        new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_new, parent, false);
                ((ImageView) view.findViewById(R.id.iv_type)).setImageResource(R.drawable.ic_regist_pay);
                ((TextView) view.findViewById(R.id.tv_price)).setText(getContext().getString(R.string.str_pay_price_cn, product.getPrice() + ""));
                ((TextView) view.findViewById(R.id.tv_hint)).setText(getContext().getString(R.string.str_pay_hint));
                return view;
            }

            @Override
            public void onConfirmClick(View view) {
                if (getSelectedIndex() == 0) {
                    ApiTask task = payHelper.getWeixinChargeOrder(product.getId(), 0)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    WeiXinPayInfo payInfo = (WeiXinPayInfo) result.getParcelable("payInfo");
                                    String orderNo = result.getString("orderNo");
                                    float realCash = result.getFloat("cash");
                                    // Stored before payment is launched so onStart can recheck
                                    // this order when the user comes back.
                                    PrefsUtils.putString("PayActivity", getOrderId(), orderNo);
                                    paid = false;
                                    // Exact float comparison: any difference, however small,
                                    // triggers the confirmation dialog.
                                    if (realCash != product.getPrice()) {//如果返回的价格与当前显示价格不同，则弹框提示
                                        product.setPrice(realCash);
                                        showPrice(PayActivity.this.product, null);
                                        showPayChangeDialog(product, 0, orderNo, payInfo, null);
                                    } else {
                                        payHelper.payWithWeixin(activity, payCallback, payInfo, orderNo);
                                    }
                                }

                                @Override
                                public void onFinish(ApiTask task) {
                                    super.onFinish(task);
                                    requestTasks.remove(task);
                                }
                            });
                    requestTasks.add(task);
                } else if (getSelectedIndex() == 1) {
                    ApiTask task = payHelper.getAlipayCharge(product.getId(), 0)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    String payInfo = result.getString("payInfo");
                                    String orderNo = result.getString("orderNo");
                                    float realCash = result.getFloat("cash");
                                    PrefsUtils.putString("PayActivity", getOrderId(), orderNo);
                                    paid = false;
                                    if (realCash != product.getPrice()) {//如果返回的价格与当前显示价格不同，则弹框提示
                                        product.setPrice(realCash);
                                        showPrice(PayActivity.this.product, null);
                                        Bundle args = new Bundle();
                                        args.putInt("payType", 1);
                                        args.putString("orderNo", orderNo);
                                        args.putString("payInfo", payInfo);
                                        showPayChangeDialog(product, 1, orderNo, null, payInfo);
                                    } else {
                                        payHelper.payWithAlipay(activity, payCallback, payInfo, orderNo);
                                    }
                                }

                                @Override
                                public void onFinish(ApiTask task) {
                                    super.onFinish(task);
                                    requestTasks.remove(task);
                                }
                            });
                    requestTasks.add(task);
                } else if (getSelectedIndex() == 2) {
                    ApiTask task = payHelper.getAllInOneNetChargeOrder(product.getId(), 0)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    String payInfo = result.getString("payInfo");
                                    String orderNo = result.getString("orderNo");
                                    float realCash = result.getFloat("cash");
                                    PrefsUtils.putString("PayActivity", getOrderId(), orderNo);
                                    paid = false;
                                    if (realCash != product.getPrice()) {//如果返回的价格与当前显示价格不同，则弹框提示
                                        product.setPrice(realCash);
                                        showPrice(PayActivity.this.product, null);
                                        showPayChangeDialog(product, 2, orderNo, null, payInfo);
                                    } else {
                                        // Request code 1001 ties this page's result to the branch
                                        // in onActivityResult.
                                        payHelper.openCmbPayPage(activity, payInfo, 1001);
                                    }
                                }

                                @Override
                                public void onFinish(ApiTask task) {
                                    super.onFinish(task);
                                    requestTasks.remove(task);
                                }
                            });
                    requestTasks.add(task);
                }
                super.onConfirmClick(view);
            }
        }.show();
    }

    /**
     * The order already exists here; confirm only launches payment for it with the new price.
     * Channel 2 passes the aliPayInfo argument as its page payload.
     */
    private void showPayChangeDialog(PayProductBean product, int payType, String orderId, WeiXinPayInfo wechatInfo, String aliPayInfo) {
        new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_pay_change, parent, false);
                TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
                String price = "" + product.getPrice();
                SpannableString spannableString = new SpannableString(PayActivity.this.getString(R.string.dialog_pay_change_text, price));
                // Colours the first occurrence of the price text. For example, "12.5" inside the
                // formatted message gets the red span over its four characters.
                int start = spannableString.toString().indexOf(price);
                spannableString.setSpan(new ForegroundColorSpan(0xFFFB5233), start, start + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrice.setText(spannableString);
                return view;
            }

            @Override
            public void onConfirmClick(View view) {
                if (payType == 0) {
                    payHelper.payWithWeixin(activity, payCallback, wechatInfo, orderId);
                } else if (payType == 1) {
                    payHelper.payWithAlipay(activity, payCallback, aliPayInfo, orderId);
                } else if (payType == 2) {
                    payHelper.openCmbPayPage(activity, aliPayInfo, 1001);
                }
                super.onConfirmClick(view);
            }
        }.show();
    }

    /**
     * Shows the current price and the original price with a strike-through, both formatted by
     * StringUtils.formatMoney.
     */
    private void showPrice(@NonNull PayProductBean product, @Nullable PayProductBean product2) {
        TextView tvPrice = (TextView) findViewById(R.id.tv_price);
        TextView tvOriginalPrice = (TextView) findViewById(R.id.tv_original_price);
        tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvOriginalPrice.getPaint().setAntiAlias(true);
        tvPrice.setText(getString(R.string.str_price, StringUtils.formatMoney(product.getPrice())));
        tvOriginalPrice.setText(getString(R.string.str_price, StringUtils.formatMoney(product.getOriginalPrice())));
    }

    /**
     * Polls only when no poll is running, an order number is stored and paid is false. It makes 3
     * attempts while the screen is in the foreground and 1 otherwise, and shows the pay-fail
     * dialog if they all come back unpaid.
     */
    private void checkPayStatus() {
        if (verifying) return;

        String orderId = PrefsUtils.getString2("PayActivity", getOrderId(), null);
        if (TextUtils.isEmpty(orderId)) return;

        if (paid) return;

        showLoading("支付状态确认中，请稍后...");
        pollPayResult(orderId, isForeground ? 3 : 1, true);
    }

    /**
     * Per-user preference key; for example, uid "42" gives "orderId42", so accounts do not share a
     * pending order.
     */
    @NonNull
    public static String getOrderId() {
        return "orderId" + UserSession.getUid();
    }

    /**
     * Returns true and redirects when registration is already paid; callers must return at once
     * because the screen is finishing. idCardState 2, 3 or 4 opens the passport result screen, 1
     * opens the main screen on a cleared task, and any other value opens ID verification.
     */
    private boolean checkRegStep() {
        RegStep regStep = UserSession.getRegStep();
        if (!regStep.isPay()) return false;
        Intent intent;
        if (regStep.getIdCardState() == 2 || regStep.getIdCardState() == 3 || regStep.getIdCardState() == 4) {
            intent = new Intent(activity, PassportApplyResultActivity.class);
            intent.putExtra("clearTop", true);
        } else if (regStep.getIdCardState() != 1) {
            intent = new Intent(activity, AuthIDActivity.class);
            intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
        } else {
            intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        enterFromRight();
        finish();
        return true;
    }

    /**
     * Prefers the product passed in the intent and fetches one only when it is absent. A submit
     * pressed before the fetch completes fetches again through createOrderAndPay.
     */
    private void loadProduct() {
        product = (PayProductBean) getIntent().getParcelableExtra("PayProductBean");
        if (product == null) {
            ApiTask task = payHelper.getAuthProduct(false).startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    product = (PayProductBean) result.getParcelable("product");
                    showPrice(product, null);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    requestTasks.remove(task);
                }
            });
            requestTasks.add(task);
        } else {
            showPrice(product, null);
        }
    }

    private void initSubmitButton() {
        submitButton = findViewById(R.id.btn_submit);
        ViewUtils.scaleDownTo(submitButton, 0.98f);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    /**
     * A missing user, or an already paid registration, ends setup before the API helpers and
     * submit button are created.
     */
    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        if (user == null) {
            finish();
            return;
        }
        if (checkRegStep()) return;

        requestHelper = new UserApi(activity);
        payHelper = new PaymentApi(activity);
        initSubmitButton();

        // keep the submit button above the soft keyboard
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int layoutHeight) {
                // Moves the button by minus the reported height so it sits above the keyboard;
                // onKeyboardHidden animates it back to zero.
                ViewUtils.animateTranslationAxis(submitButton, 1, submitButton.getTranslationY(), -layoutHeight, 300);
            }

            @Override
            public void onKeyboardHidden() {
                ViewUtils.animateTranslationAxis(submitButton, 1, submitButton.getTranslationY(), 0, 300);
            }
        });

        loadProduct();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code passed to openCmbPayPage. A successful result is reported
        // only when an order number is stored; any other result code counts as a failure.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                String orderId = PrefsUtils.getString2("PayActivity", getOrderId(), null);
                if (TextUtils.isEmpty(orderId)) return;
                payCallback.onSuccess(orderId);
            } else {
                payCallback.onFailure("支付失败");
            }
        }
    }

    PaymentApi.PayCallback payCallback = new PaymentApi.PayCallback() {
        @Override
        public void onSuccess(String desc) {
            // A reported success is still confirmed by polling the server; paid is cleared so the
            // poll runs.
            paid = false;
            checkPayStatus();
        }

        @Override
        public void onFailure(String desc) {
            // Setting paid stops any running poll, and removing the stored order keeps onStart
            // from rechecking it.
            paid = true;
            PrefsUtils.remove("PayActivity", getOrderId());
            if (payFailDialog != null && payFailDialog.isShowing()) payFailDialog.dismiss();
        }
    };

    @Override
    public void onBackPressed() {
        // While a poll is running, back asks for confirmation instead of leaving.
        if (verifying) {
            showStatusDialog(5);
            return;
        }
        super.onBackPressed();
        EventTracker.trackStartService(this, false);
        exitToBottom();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener registered with WXPayEntryActivity when this screen is destroyed.
        WXPayEntryActivity.setPayListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, for example after returning from a payment
        // app, so a stored order gets checked.
        checkPayStatus();
    }
}
