/*
 * Shows membership products passed in through the intent, the user's current membership end date
 * and a list of benefits, and takes payment for a chosen product by WeChat, Alipay or the
 * openCmbPayPage page. Creating an order stores its order number in prefs under a per-user key.
 * The payment callback, the result for request code 1001 and every onResume lead to
 * checkPayResult, which polls the order state with one or three attempts one second apart behind a
 * loading dialog. isPolling marks a running check and blocks back navigation, while isPaying, set
 * by a failed payment, stops checks until a new order is created. Success clears the stored order,
 * rebuilds the views and sets RESULT_OK.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.html.HtmlUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.WeiXinPayInfo;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.LoadingDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.wxapi.WXPayEntryActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 追追会员
 */

public class PlusVActivity extends BaseActivity {
    /**
     * Read once when the activity is constructed; refreshMemberInfo and getOrderKey both use this
     * same object.
     */
    private User user = UserSession.getUser();
    private TextView endTimeText;
    private View endTimeLayout;
    private ViewGroup productContainer;
    private TextView memberContentText;

    /**
     * 接口
     */
    private PaymentApi payApi;

    /**
     * 套餐
     */
    private ArrayList<PayProductBean> products = null;
    /**
     * 权益列表
     */
    private ArrayList<String> memberPermList = null;
    /**
     * Kept in fields so queryPayResult can dismiss an open error dialog when a new attempt starts.
     */
    private ConfirmDialog netErrorDialog;
    private ConfirmDialog payErrorDialog;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plus_v;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        // Both lists come from intent extras; with no products the activity closes and no views
        // are set up. memberPermList is not checked here, though checkRegStep iterates it.
        products = getIntent().getParcelableArrayListExtra("products");
        memberPermList = getIntent().getStringArrayListExtra("memberPermList");
        if (products == null || products.size() <= 0) {
            finish();
        } else {
            //请求接口
            payApi = new PaymentApi(activity);
            initViews();
        }
    }

    private void initViews() {
        endTimeLayout = findViewById(R.id.layout_end_time);
        endTimeText = (TextView) findViewById(R.id.tv_end_time);
        productContainer = (ViewGroup) findViewById(R.id.layout_member_product);
        memberContentText = (TextView) findViewById(R.id.tv_member_content);

        setTitle2();
        setContentTitle();
        checkRegStep();
        refreshMemberInfo();
    }

    /**
     * 显示会员权益列表
     */
    private void checkRegStep() {
        // Joins the benefits one per line, with a newline after each entry including the last.
        String memberContent = "";
        for (String members : memberPermList) {
            memberContent += members + "\n";
        }
        memberContentText.setText(memberContent);
    }

    private void refreshProducts() {
        productContainer.removeAllViews();
        for (int i = 0; i < products.size(); i++) {
            // Only the last product is built with the special style.
            productContainer.addView(createProductView(products.get(i), i == products.size() - 1 ? true : false));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //招行支付回调
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK goes through the same payListener success path as the other methods,
                // but only while an order number is still stored; any other result counts as a
                // failure and drops the stored order.
                String outTradeNo = PrefsUtils.getString2("PayActivity", getOrderKey(), null);
                if (TextUtils.isEmpty(outTradeNo)) {
                    return;
                }
                payListener.onSuccess(outTradeNo);
            } else {
                payListener.onFailure("");
            }
        }
    }

    private View createProductView(PayProductBean productBean, boolean special) {
        View productView = getLayoutInflater().inflate(R.layout.item_member_product, productContainer, false);
        View layoutClick = productView.findViewById(R.id.layout_click);
        // Each card is the screen width minus 16 dp wide and that width divided by 3.6 tall, with
        // 8 dp margins; for example at 1080 px with 16 dp = 48 px the card is 1032 by 286 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(16), (int) ((ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(16)) / 3.6f));
        layoutParams.setMargins(DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8));
        layoutClick.setLayoutParams(layoutParams);
        TextView nameText = (TextView) productView.findViewById(R.id.tv_name);
        TextView priceText = (TextView) productView.findViewById(R.id.tv_price);
        TextView remarkText = (TextView) productView.findViewById(R.id.tv_remark);
        nameText.setText(HtmlUtil.toSpanned(productBean.getName()));
        remarkText.setText(HtmlUtil.toSpanned(productBean.getDescriptionForAndroid()));
        String priceString = StringUtils.formatMoney(productBean.getPrice());
        SpannableString spannableString = new SpannableString(getString(R.string.str_price, priceString));
        // Shrinks only the first character of the formatted price string to 80 percent.
        spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        priceText.setText(spannableString);
        productView.setOnClickListener(v -> onProductClick(productBean, v));
        // The special card gets a distinct background and shows the iv_special badge.
        if (special) {
            layoutClick.setBackgroundResource(R.drawable.bg_item_special_member_select);
            productView.findViewById(R.id.iv_special).setVisibility(View.VISIBLE);
        }
        return productView;
    }

    private void onProductClick(PayProductBean bean, View view) {
        ViewUtils.disableClickTemporarily(view);
        showPayDialog(bean);
    }

    private void setContentTitle() {
        TextView contentTitle = (TextView) findViewById(R.id.tv_member_content_title);
        SpannableString spannableString = new SpannableString(getString(R.string.plus_v_content_title));
        // Replaces the character at index 2 of the string with the icon, so the string resource
        // needs at least three characters.
        spannableString.setSpan(new ImageSpan(activity, R.drawable.ic_plus_v_new, ImageSpan.ALIGN_BASELINE), 2, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        contentTitle.setText(spannableString);
    }

    private void setTitle2() {
        TextView contentTitle = (TextView) findViewById(R.id.tv_title);
        // Same icon substitution as setContentTitle, applied to the page title.
        SpannableString spannableString = new SpannableString(getString(R.string.title_plus_v));
        spannableString.setSpan(new ImageSpan(activity, R.drawable.ic_plus_v_new, ImageSpan.ALIGN_BASELINE), 2, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        contentTitle.setText(spannableString);
    }

    private void refreshMemberInfo() {
        // Members see the end-time row, with fixed text for lifelong members and otherwise the end
        // time formatted as yyyy-MM-dd; for non-members the row is removed from the layout. The
        // product cards are rebuilt in every case so a changed price shows.
        if (user.isMember()) {
            endTimeLayout.setVisibility(View.VISIBLE);
            if (user.isLifelongMember()) {
                endTimeText.setText(R.string.user_btn_lifelong_member);
            } else {
                endTimeText.setText(getString(R.string.plus_v_end_time, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
            }
        } else {
            endTimeLayout.setVisibility(View.GONE);
        }
        refreshProducts();
    }

    private void checkPayResult() {
        // The guards run in order: an active poll, no stored order, then a payment marked failed
        // by payListener.onFailure; any of them skips the check before the loading dialog appears.
        if (isPolling) {
            return;
        }

        String outTradeNo = PrefsUtils.getString2("PayActivity", getOrderKey(), null);
        if (TextUtils.isEmpty(outTradeNo)) {
            return;
        }

        if (isPaying) {
            return;
        }

        showLoading2();
        // Three attempts when the base class's hasFocused flag is set, one otherwise; error
        // dialogs are allowed.
        queryPayResult(outTradeNo, hasFocused ? 3 : 1, true);
    }

    /**
     * One loading dialog reused for all status checks and created on first use.
     */
    LoadingDialog loadingDialog4;

    private void showLoading2() {
        if (loadingDialog4 == null) {
            loadingDialog4 = new LoadingDialog(this, "支付状态确认中，请稍后...");
            loadingDialog4.setCancelable(false);
            loadingDialog4.setCanceledOnTouchOutside(false);
        }
        if (!loadingDialog4.isShowing()) {
            loadingDialog4.show();
        }
    }

    private void hideLoading2() {
        // Only reached after checkPayResult has called showLoading2, so the dialog already exists.
        loadingDialog4.dismiss();
    }

    private boolean isPolling = false;

    /**
     * Makes one state request per call and counts retryTimes down. Tracing 3 with the order still
     * unpaid: requests run with 2, 1 and 0 attempts left, the first two followed by a one-second
     * wait, and the call with 0 ends polling and shows the pay error dialog if allowed, so three
     * requests are made in all.
     */
    private void queryPayResult(final String outTradeNo, final int retryTimes, final boolean isErrorDialogCouldShow) {
        isPolling = true;
        int leftRetryTimes = retryTimes;
        // Zero or fewer attempts ends polling: the loading dialog closes and, if allowed, dialog
        // type 2 appears. A failed request reaches here with -1.
        if (leftRetryTimes <= 0) {
            isPolling = false;
            hideLoading2();
            if (isErrorDialogCouldShow) {
                showDialog2(2);
            }
            return;
        }

        // A new attempt hides a pay error dialog left open, e.g. after its confirm button
        // restarted the check.
        if (payErrorDialog != null && payErrorDialog.isShowing()) {
            payErrorDialog.dismiss();
        }

        // A payment failure reported in the meantime stops polling without any dialog.
        if (isPaying) {
            isPolling = false;
            hideLoading2();
            return;
        }

        // Without a network, polling stops with a toast and dialog type 1, whose confirm button
        // starts checkPayResult again with a fresh attempt count.
        if (!NetworkUtils.isNetworkConnected(this)) {
            isPolling = false;
            hideLoading2();
            ToastManager.showErrorRes(R.string.toast_net_error);
            showDialog2(1);
            return;
        }
        if (netErrorDialog != null && netErrorDialog.isShowing()) {
            netErrorDialog.dismiss();
        }
        // Attempts remaining after this request, handed to the next round.
        final int curRetryTimes = leftRetryTimes - 1;

        ApiTask apiTask = payApi.getOrderState(outTradeNo, false).startWithListener(
                new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        // A missing paySuccess value counts as not paid.
                        if (result.getBooleanWithDefault("paySuccess", false)) {
                            onPaySuccess();
                        } else {
                            if (!isPaying) {
                                // With attempts left the next request waits one second; with none,
                                // the recursive call ends polling through the zero branch. Both
                                // branches return before isPolling is cleared, so polling stays
                                // marked during the wait.
                                if (curRetryTimes > 0) {
                                    retryQueryLater(outTradeNo, curRetryTimes, isErrorDialogCouldShow);
                                    return;
                                } else {
                                    queryPayResult(outTradeNo, curRetryTimes, isErrorDialogCouldShow);
                                    return;
                                }
                            } else {
                                hideLoading2();
                            }
                        }
                        // Reached after success, or when a payment failure arrived during the
                        // request.
                        isPolling = false;
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isErrorDialogCouldShow) {
                        // This isErrorDialogCouldShow is the callback's own argument and shadows
                        // the method parameter, so the caller of onFailure decides whether the
                        // error dialog appears.
                        super.onFailure(result, isErrorDialogCouldShow);

                        isPolling = false;
                        // -1 takes the zero branch at once: the loading dialog closes and polling
                        // ends.
                        queryPayResult(outTradeNo, -1, isErrorDialogCouldShow);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request is handled as a failure with no result and no error
                        // dialog.
                        onFailure(null, false);
                    }
                }
        );
        requestTasks.add(apiTask);
    }

    private void retryQueryLater(final String outTradeNo, final int leftRetryTimes, final boolean isErrorDialogCouldShow) {
        // Posting on a view runs the retry on the main thread after one second; memberContentText
        // serves only as the handler.
        memberContentText.postDelayed(
                () -> queryPayResultDelayed(outTradeNo, leftRetryTimes, isErrorDialogCouldShow),
                1000L
        );
    }

    private void queryPayResultDelayed(String outTradeNo, int leftRetryTimes, boolean isErrorDialogCouldShow) {
        queryPayResult(outTradeNo, leftRetryTimes, isErrorDialogCouldShow);
    }

    /**
     * Set true by payListener.onFailure and false when a new order is created or a payment
     * succeeds; while true, checkPayResult and queryPayResult return without querying.
     */
    private boolean isPaying = false;

    /**
     * Shared by the WeChat and Alipay calls and by the request 1001 result.
     */
    PaymentApi.PayCallback payListener = new PaymentApi.PayCallback() {
        @Override
        public void onSuccess(String outTradeNo) {
            // Clears the failure mark first so checkPayResult can go on to poll the stored order.
            isPaying = false;
            checkPayResult();
        }

        @Override
        public void onFailure(String outTradeNo) {
            // Drops the stored order so later resumes do not query it, and hides any pay error
            // dialog.
            isPaying = true;
            PrefsUtils.remove("PayActivity", getOrderKey());
            if (payErrorDialog != null && payErrorDialog.isShowing()) {
                payErrorDialog.dismiss();
            }
        }
    };

    /**
     * 支付价格变化提示
     */
    private void showPayChangeDialog(final int payType, final String outTradeNo, final String cash, WeiXinPayInfo weiXinPayInfo, String aliInfo) {
        // Rebuilds the cards first so they show the price the caller just copied from the server.
        refreshMemberInfo();

        new BaseDialog(activity) {

            @Override
            public View createContentView(ViewGroup parent) {
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_change, parent, false);
                android.widget.TextView priceText = (android.widget.TextView) dialogView.findViewById(R.id.tv_price);
                SpannableString spanString = new SpannableString(getString(R.string.dialog_pay_member_change_text, cash));
                // Colours the first occurrence of the amount in the message; the formatted text
                // must contain cash, since indexOf returns -1 otherwise.
                int startIndex = spanString.toString().indexOf(cash);
                spanString.setSpan(new ForegroundColorSpan(-306637), startIndex, startIndex + cash.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceText.setText(spanString);
                return dialogView;
            }

            @Override
            public void onConfirmClick(View v) {
                // payType follows showPayDialog's choices: 0 WeChat, 1 Alipay, 2 the
                // openCmbPayPage page with request code 1001; for 1 and 2 the aliInfo argument
                // carries the server's payInfo string.
                if (payType == 0) {
                    payApi.payWithWeixin(activity, payListener, weiXinPayInfo, outTradeNo);
                } else if (payType == 1) {
                    payApi.payWithAlipay(activity, payListener, aliInfo, outTradeNo);
                } else if (payType == 2) {
                    payApi.openCmbPayPage(activity, aliInfo, 1001);
                }
                super.onConfirmClick(v);
            }
        }.show();
    }

    @NonNull
    private String getOrderKey() {
        // Includes the user id, so each user has at most one stored order number in the
        // PayActivity prefs.
        return "orderIdForPlusV" + user.getUid();
    }

    private void onPaySuccess() {
        hideLoading2();
        refreshMemberInfo();
        // Removing the order stops later onResume calls from polling it again.
        PrefsUtils.remove("PayActivity", getOrderKey());
        EventBus.getDefault().post(new StateEvent(2));
        // Reports the purchase to the caller; the activity itself stays open.
        setResult(RESULT_OK);
        ToastManager.showRes(R.string.plus_v_toast_pay_success);
    }

    /**
     * Type 5 asks before leaving during a check and finishes on confirm; type 1 reports no network
     * and type 2 an unconfirmed payment, both calling checkPayResult on confirm, and type 2's
     * cancel button drops the stored order. Any other value shows nothing.
     */
    protected void showDialog2(int dialogType) {
        ConfirmDialog currentDialog = null;
        switch (dialogType) {
            case 5:
                currentDialog = new ConfirmDialog(this, R.string.toast_verifting_exit) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View dialogView = super.createContentView(parent);
                        setButtonTexts("", "");
                        return dialogView;
                    }

                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        finish();
                    }
                };
                currentDialog.setCanceledOnTouchOutside(false);
                break;
            case 1: {
                netErrorDialog = new ConfirmDialog(this, R.string.dialog_net_error) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View dialogView = super.createContentView(parent);
                        setButtonTexts("我已检查网络", "");
                        return dialogView;
                    }

                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        checkPayResult();
                    }
                };
                netErrorDialog.setCancelable(false);
                netErrorDialog.setCanceledOnTouchOutside(false);
                currentDialog = netErrorDialog;
                break;
            }
            case 2: {
                payErrorDialog = new ConfirmDialog(this, R.string.dialog_pay_net_error) {
                    @Override
                    public View createContentView(ViewGroup parent) {
                        View dialogView = super.createContentView(parent);
                        setButtonTexts("", "");
                        return dialogView;
                    }

                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                        checkPayResult();
                    }

                    @Override
                    protected void onCancelClick(View v) {
                        super.onCancelClick(v);

                        PrefsUtils.remove("PayActivity", getOrderKey());
                    }
                };
                payErrorDialog.setCancelable(false);
                payErrorDialog.setCanceledOnTouchOutside(false);
                currentDialog = payErrorDialog;
                break;
            }
        }
        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    /**
     * 充值弹窗
     */
    protected void showPayDialog(PayProductBean productBean) {
        new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_new, parent, false);

                ImageView typeImage = (ImageView) dialogView.findViewById(R.id.iv_type);
                typeImage.setImageResource(R.drawable.ic_plus_pay);
                TextView priceText = (TextView) dialogView.findViewById(R.id.tv_price);
                // Shows the raw price concatenated as text, without the formatMoney used on the
                // cards.
                priceText.setText(getContext().getString(R.string.str_pay_price_cn, productBean.getPrice() + ""));
                TextView hintText = (TextView) dialogView.findViewById(R.id.tv_hint);
                hintText.setText(getContext().getString(R.string.str_pay_plus_hint));
                return dialogView;
            }

            @Override
            public void onConfirmClick(View v) {
                // getSelectedIndex picks the method: 0 WeChat, 1 Alipay, 2 the openCmbPayPage
                // page; each branch first creates an order on the server.
                if (getSelectedIndex() == 0) {//使用微信支付
                    ApiTask apiTask = payApi.getWeixinChargeOrder(productBean.getId(), 0)
                            .startWithListener(
                                    new DefaultTaskListener() {
                                        @Override
                                        public void onSuccess(ApiResult result) {
                                            super.onSuccess(result);

                                            WeiXinPayInfo wxPayInfo = (WeiXinPayInfo) result.getParcelable("payInfo");
                                            String outTradeNo = result.getString("orderNo");
                                            float cash = result.getFloat("cash");
                                            //保存订单号
                                            PrefsUtils.putString("PayActivity", getOrderKey(), outTradeNo);

                                            // The order number is stored before payment starts so
                                            // a later checkPayResult can find it, and isPaying is
                                            // cleared so an earlier failure does not block polling
                                            // for this order.
                                            isPaying = false;
                                            // A server amount that differs from the listed price,
                                            // e.g. 30.0 against 25.0, updates the product and asks
                                            // for confirmation through showPayChangeDialog before
                                            // paying; an equal amount pays at once. cash + ""
                                            // gives text such as "30.0".
                                            if (cash != productBean.getPrice()) {
                                                productBean.setPrice(cash);
                                                showPayChangeDialog(0, outTradeNo, cash + "", wxPayInfo, null);
                                            } else {
                                                payApi.payWithWeixin(activity, payListener, wxPayInfo, outTradeNo);
                                            }
                                        }

                                        @Override
                                        public void onFinish(ApiTask task) {
                                            super.onFinish(task);
                                            requestTasks.remove(task);
                                        }
                                    }
                            );
                    requestTasks.add(apiTask);
                } else if (getSelectedIndex() == 1) {//使用支付宝支付
                    ApiTask apiTask = payApi.getAlipayCharge(productBean.getId(), 0)
                            .startWithListener(
                                    new DefaultTaskListener() {
                                        @Override
                                        public void onSuccess(ApiResult result) {
                                            super.onSuccess(result);
                                            String aliPayOrderInfo = result.getString("payInfo");
                                            String outTradeNo = result.getString("orderNo");
                                            float cash = result.getFloat("cash");
                                            //保存订单号
                                            PrefsUtils.putString("PayActivity", getOrderKey(), outTradeNo);

                                            isPaying = false;
                                            if (cash != productBean.getPrice()) {
                                                productBean.setPrice(cash);
                                                showPayChangeDialog(1, outTradeNo, cash + "", null, aliPayOrderInfo);
                                            } else {
                                                payApi.payWithAlipay(activity, payListener, aliPayOrderInfo, outTradeNo);
                                            }
                                        }

                                        @Override
                                        public void onFinish(ApiTask task) {
                                            super.onFinish(task);
                                            requestTasks.remove(task);
                                        }
                                    }
                            );
                    requestTasks.add(apiTask);
                } else if (getSelectedIndex() == 2) {//使用招行支付
                    ApiTask apiTask = payApi.getAllInOneNetChargeOrder(productBean.getId(), 0)
                            .startWithListener(
                                    new DefaultTaskListener() {
                                        @Override
                                        public void onSuccess(ApiResult result) {
                                            super.onSuccess(result);
                                            String encryptData = result.getString("payInfo");
                                            String outTradeNo = result.getString("orderNo");
                                            float cash = result.getFloat("cash");
                                            //保存订单号
                                            PrefsUtils.putString("PayActivity", getOrderKey(), outTradeNo);

                                            // Same order handling as the WeChat branch, with the
                                            // payInfo string passed on to the page.
                                            isPaying = false;
                                            if (cash != productBean.getPrice()) {
                                                productBean.setPrice(cash);
                                                showPayChangeDialog(2, outTradeNo, cash + "", null, encryptData);
                                            } else {
                                                // Opens the page with request code 1001, whose
                                                // result arrives in onActivityResult.
                                                payApi.openCmbPayPage(activity, encryptData, 1001);
                                            }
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
                // Runs right after the order request starts, not when it completes.
                super.onConfirmClick(v);
            }
        }.show();
    }

    @Override
    public void onBackPressed() {
        // While a status check runs, leaving needs confirmation through dialog type 5.
        if (isPolling) {
            showDialog2(5);
            return;
        }
        super.onBackPressed();
        EventTracker.trackStartService(this, false);
        enterFromLeft();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pay listener held by WXPayEntryActivity so it no longer points at this
        // activity.
        WXPayEntryActivity.setPayListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from an external payment screen, or reopening the activity, starts a status
        // check whenever an order number is stored.
        checkPayResult();
    }
}
