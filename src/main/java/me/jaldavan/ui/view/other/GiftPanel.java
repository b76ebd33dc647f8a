/*
 * Shows a four-column grid of gifts taken from GiftManager and lets the user send the selected
 * one. Sending goes through onSendGift: a gift with a buy id, or a free gift, is handed to the
 * PurchaseListener, and a paid gift starts an order through PaymentApi. A paid order stores
 * pendingOrderNo, launches the chosen payment channel, and its result comes back through
 * payCallback or onPayResult into checkPendingPay. checkPendingPay polls the order state and, on
 * success, resends the selected gift with buyAndSend true. The flags paying and payFailed and the
 * field pendingOrderNo are shared by all of these paths and decide whether a check may start.
 */
package me.jaldavan.ui.view.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.WeiXinPayInfo;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.ui.adapter.GiftAdapter2;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.LoadingDialog;
import me.jaldavan.widget.gift.GiftManager;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;
import me.jaldavan.widget.recyclerview.decoration.GridSpacingDecoration;

import org.greenrobot.eventbus.EventBus;

/**
 * Listens both to the send button and to grid item clicks; the host activity must be a
 * BaseActivity.
 */
public class GiftPanel extends FrameLayout implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener {

    private GiftAdapter2 adapter;
    private CommonStatusView statusView;
    /**
     * Set on the first visible pass so the adapter is built only once; later list changes arrive
     * through giftListener instead.
     */
    private boolean giftsLoaded;
    private RecyclerView recyclerView;
    private TextView sendInfoView;
    private TextView sendButton;
    /**
     * Created lazily by showLoading and reused afterwards, with only its message replaced.
     */
    LoadingDialog loadingDialog;
    private PurchaseListener purchaseListener;
    private PaymentApi payManager;

    /**
     * Set at the start of every checkPayResult call and cleared on every exit except when another
     * attempt is scheduled, so checkPendingPay ignores calls while a poll chain is still running.
     */
    private boolean paying;//是否正在充值
    /**
     * Set by payCallback.onFailure and cleared when a new order is created or a payment reports
     * success; while it is true, polling stops and checkPendingPay does nothing.
     */
    private boolean payFailed;//是否充值失败
    /**
     * Set when an order is created; cleared by onPaySuccess, by payCallback.onFailure, and by the
     * cancel button of the pay-error dialog.
     */
    private String pendingOrderNo;//正在支付的订单编号
    /**
     * Built once by showPayErrorDialog and reused; it asks the user whether the payment went
     * through.
     */
    private ConfirmDialog payNetErrorDialog;
    private ConfirmDialog netErrorDialog;
    private BaseActivity activity;
    private List<GiftBean> gifts = new ArrayList<>();
    /**
     * Read from the first attribute of the GiftPanel styleable, default 0; 0 selects the light
     * colour scheme and any other value the red one; the value is also passed to the adapter.
     */
    private int styleMode = 0;

    public GiftPanel(Context context) {
        this(context, null);
    }

    public GiftPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        payManager = new PaymentApi(context);
        // The context must be a BaseActivity or this cast throws; it is used to show dialogs and
        // loading and to start PlusVActivity.
        activity = (BaseActivity) context;
        // initAttributes ends by calling initView, even when attrs is null, so styleMode is known
        // before any colours are applied.
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.GiftPanel);
            styleMode = a.getInt(0, 0);
            a.recycle();
        }
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_gift_panel, this);
        statusView = (CommonStatusView) findViewById(R.id.state_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The column count 4 must match the 4 used for the item width in loadGifts.
        recyclerView.setLayoutManager(new FixGridLayoutManager(getContext(), 4));
        recyclerView.addItemDecoration(new GridSpacingDecoration(4,
                DensityUtils.dpToPx(8.0F), true));
        sendInfoView = (TextView) findViewById(R.id.tv_send_info);
        sendButton = (TextView) findViewById(R.id.btn_send_gift);
        sendButton.setOnClickListener(this);
        // 0 gives dark text on a near-white bar; any other mode gives white text on red
        // backgrounds.
        if (styleMode == 0) {
            sendInfoView.setTextColor(0xFF292929);
            sendButton.setTextColor(getResources().getColorStateList(R.color.btn_send_text));
            sendButton.setBackgroundResource(R.drawable.btn_bg_send_rect);
            findViewById(R.id.layout_bottom).setBackgroundColor(0xFCFCFCFC);
            findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.bottom_bar));
            findViewById(R.id.line_top).setBackgroundColor(getResources().getColor(R.color.bottom_bar));
            setBackgroundResource(R.color.transparent);
        } else {
            sendInfoView.setTextColor(0xFFFFFFFF);
            sendButton.setTextColor(getContext().getResources().getColorStateList(R.color.font_white));
            sendButton.setBackgroundResource(R.drawable.btn_bg_match_send_rect);
            findViewById(R.id.layout_bottom).setBackgroundColor(0xFCC95D6C);
            findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.match_red_light));
            findViewById(R.id.line_top).setBackgroundColor(getResources().getColor(R.color.match_red_light));
            setBackgroundResource(R.color.match_red);
        }
    }

    /**
     * Asks GiftManager to make sure the gift's resources are downloaded, writes the gift name into
     * the info line and enables the send button.
     */
    private void onGiftSelected(GiftBean gift) {
        GiftManager.getInstance().ensureGiftDownloaded(gift);
        sendInfoView.setText("送TA" + gift.getName() + "礼物一件");
        setSendEnabled(true);
    }

    /**
     * Runs at most once per panel and never in the layout editor; it copies the current list from
     * GiftManager and builds the adapter.
     */
    private void loadGifts() {
        if (isInEditMode()) {
            return;
        }
        if (giftsLoaded) {
            return;
        }
        giftsLoaded = true;
        gifts.clear();
        gifts.addAll(GiftManager.getInstance().getGifts());
        // Five 8dp gaps are taken from the screen width (one at each edge and three between four
        // columns), and the rest is split by four with integer division; for example, 1080px at
        // density 3 gives (1080 - 24*5)/4 = 240px per item.
        int width = (ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(8.0F) * (4 + 1)) / 4;
        adapter = new GiftAdapter2(getContext(), recyclerView, gifts, width, styleMode);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
        statusView.setEmptyContent("无礼物", "", R.drawable.ic_status_empty_gray);
        statusView.setErrorContent("网络错误", "", R.drawable.ic_status_error_gray);
        statusView.setLoadingTitle("加载中");
        // The list comes straight from GiftManager, so only the empty state is shown here and no
        // loading state is triggered.
        if (gifts.isEmpty()) {
            statusView.showEmpty();
        }
        // When the adapter starts with a gift already selected, the info line and the send button
        // are primed as if that gift had been tapped.
        GiftBean gift = adapter.getSelectedGift();
        if (gift != null) {
            onGiftSelected(gift);
        }
    }

    /**
     * On confirm, fetches the member products and, only on success, opens PlusVActivity with the
     * products and memberPermList extras.
     */
    private void showPlusVDialog() {
        new ConfirmDialog(activity, ViewUtils.buildBadgedText(activity.getString(R.string.dialog_gift_plus_v_text))) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setButtonTexts(R.string.str_dredge_plus, R.string.str_cancel);
            }

            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                payManager.getMemberProducts().startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        Intent intent = new Intent(activity, PlusVActivity.class);
                        intent.putParcelableArrayListExtra("products", result.getParcelableList("products"));
                        intent.putStringArrayListExtra("memberPermList", result.getStringList("memberPermList"));
                        activity.startActivity(intent);
                        activity.enterFromRight();
                    }
                });
            }
        }.show();
    }

    /**
     * Starts a confirmation only when no poll is running, an order is pending and no failure has
     * been reported; it is called by payCallback.onSuccess, recheckPay and the confirm buttons of
     * both error dialogs.
     */
    private void checkPendingPay() {
        if (paying) {
            return;
        }
        if (TextUtils.isEmpty(pendingOrderNo)) {
            return;
        }
        if (payFailed) {
            return;
        }
        showLoading("支付状态确认中，请稍后...");
        // Two attempts: the first runs at once and the second runs one second later if the first
        // reports the order unpaid.
        checkPayResult(pendingOrderNo, 2, true);
    }

    /**
     * count is the number of attempts left and showError decides whether running out of attempts
     * opens the pay-error dialog.
     */
    private void checkPayResult(final String orderNo, final int count, final boolean showError) {
        paying = true;
        // Shared exit for exhausted attempts; the failure handler below passes -1 to land here.
        if (count <= 0) {
            paying = false;
            dismissLoading();
            if (showError) {
                showPayErrorDialog();
            }
            return;
        }
        // Closes a pay-error dialog left open from an earlier round, so a retry started from it
        // does not stack dialogs.
        if (payNetErrorDialog != null && payNetErrorDialog.isShowing()) {
            payNetErrorDialog.dismiss();
        }
        // A failure reported by payCallback while the chain was waiting ends the chain without any
        // dialog.
        if (payFailed) {
            paying = false;
            dismissLoading();
            return;
        }
        // When offline, the chain stops, an error toast appears, and the network dialog offers a
        // retry through checkPendingPay.
        if (!NetworkUtils.isNetworkAvailable(App.appContext)) {
            paying = false;
            dismissLoading();
            ToastManager.showErrorRes(R.string.toast_net_error);
            showNetErrorDialog();
            return;
        }
        if (netErrorDialog != null && netErrorDialog.isShowing()) {
            netErrorDialog.dismiss();
        }
        payManager.getOrderState(orderNo, false)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        // Buy ids are refreshed from every response, paid or not, before the
                        // payment result is examined.
                        ArrayList usableGifts = result.getParcelableList("usableGifts");
                        GiftManager.getInstance().updateBuyIds(usableGifts);
                        if (result.getBooleanWithDefault("paySuccess", false)) {
                            onPaySuccess();
                        } else {
                            if (!payFailed) {
                                // keep polling while attempts remain; the check stays in progress
                                if (count - 1 > 0) {
                                    postCheckPayResult(orderNo, count - 1, showError);
                                    return;
                                } else {
                                    // The last unpaid response calls on at once with count 0,
                                    // which takes the count <= 0 branch; traced from
                                    // checkPendingPay: 2, unpaid, post 1 after a second, unpaid,
                                    // run 0, then the dialog if showError is true.
                                    runCheckPayResult(orderNo, count - 1, showError);
                                    return;
                                }
                            } else {
                                // payFailed was set while the request was in flight, so only the
                                // loading dialog is closed.
                                dismissLoading();
                            }
                        }
                        // Reached after success or after a reported failure; both polling branches
                        // return before this line so that paying stays true.
                        paying = false;
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isCancel) {
                        super.onFailure(result, isCancel);
                        paying = false;
                        // Any request failure ends the chain through the count <= 0 branch, with
                        // isCancel passed as showError, so the dialog appears only when isCancel
                        // is true.
                        checkPayResult(orderNo, -1, isCancel);
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is treated as a failure with isCancel false, so it ends the
                        // check without the dialog.
                        onFailure(null, false);
                    }
                });
    }

    /**
     * Direct entry used for the final attempt and by the delayed runnable.
     */
    private void runCheckPayResult(String orderNo, int count, boolean showError) {
        checkPayResult(orderNo, count, showError);
    }

    private void postCheckPayResult(final String orderNo, final int count, final boolean showError) {
        // The delayed check is posted through this view's message queue, so it runs on the UI
        // thread one second later.
        postDelayed(() -> runCheckPayResult(orderNo, count, showError), 1000);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public GiftPanel setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return this;
    }

    /**
     * On confirm, requests an order for the channel chosen by getSelectedIndex: 0 calls
     * getWeixinChargeOrder, 1 calls getAlipayCharge and 2 calls getAllInOneNetChargeOrder.
     */
    protected void showPayNewDialog(GiftBean gift) {
        new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_new, parent, false);
                ((AdoreImageView) view.findViewById(R.id.iv_type)).displayImage(gift.getIconUrl());
                TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
                tvPrice.setText(getContext().getString(R.string.str_pay_price_cn, "" + gift.getPrice()));
                ((TextView) view.findViewById(R.id.tv_hint)).setText(getContext().getString(R.string.str_pay_gift_hint));
                return view;
            }

            @Override
            public void onConfirmClick(View v) {
                activity.showLoading();
                if (getSelectedIndex() == 0) {
                    payManager.getWeixinChargeOrder(gift.getId(), 1).startWithListener(new DefaultTaskListener() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            super.onSuccess(result);
                            WeiXinPayInfo payInfo = (WeiXinPayInfo) result.getParcelable("payInfo");
                            String orderNo = result.getString("orderNo");
                            float cash = result.getFloat("cash");
                            // Recording the order and clearing payFailed before launching makes
                            // the later callbacks and checkPendingPay act on this new order.
                            pendingOrderNo = orderNo;
                            payFailed = false;
                            // The server-returned cash wins: for a local price of 6.0 and cash of
                            // 8.0, the gift becomes 8.0, its row is refreshed, and showPayDialog
                            // asks for confirmation before paying; an equal price pays at once.
                            if (cash != gift.getPrice()) {
                                gift.setPrice(cash);
                                updateGift(gift);
                                showPayDialog(gift, 0, orderNo, payInfo, null);
                            } else {
                                payManager.payWithWeixin(activity, payCallback, payInfo, orderNo);
                            }
                        }

                        @Override
                        public void onFailure(ApiResult result, boolean isCancel) {
                            super.onFailure(result, isCancel);
                            // On error code 50003 the gift list is reloaded from GiftManager,
                            // which reaches this panel through giftListener.onRefresh.
                            if (result.getCode() == 50003) {
                                GiftManager.getInstance().refreshGifts();
                            }
                        }
                    });
                } else if (getSelectedIndex() == 1) {
                    payManager.getAlipayCharge(gift.getId(), 1).startWithListener(new DefaultTaskListener() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            super.onSuccess(result);
                            String payInfo = result.getString("payInfo");
                            String orderNo = result.getString("orderNo");
                            float cash = result.getFloat("cash");
                            pendingOrderNo = orderNo;
                            payFailed = false;
                            if (cash != gift.getPrice()) {
                                gift.setPrice(cash);
                                updateGift(gift);
                                Bundle bundle = new Bundle();
                                bundle.putInt("payType", 1);
                                bundle.putString("orderNo", orderNo);
                                bundle.putString("payInfo", payInfo);
                                showPayDialog(gift, 1, orderNo, null, payInfo);
                            } else {
                                payManager.payWithAlipay(activity, payCallback, payInfo, orderNo);
                            }
                        }

                        @Override
                        public void onFailure(ApiResult result, boolean isCancel) {
                            super.onFailure(result, isCancel);
                            if (result.getCode() == 50003) {
                                GiftManager.getInstance().refreshGifts();
                            }
                        }
                    });
                } else if (getSelectedIndex() == 2) {
                    payManager.getAllInOneNetChargeOrder(gift.getId(), 1).startWithListener(new DefaultTaskListener() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            super.onSuccess(result);
                            String payInfo = result.getString("payInfo");
                            String orderNo = result.getString("orderNo");
                            float cash = result.getFloat("cash");
                            pendingOrderNo = orderNo;
                            payFailed = false;
                            if (cash != gift.getPrice()) {
                                gift.setPrice(cash);
                                updateGift(gift);
                                showPayDialog(gift, 2, orderNo, null, payInfo);
                            } else {
                                // This channel opens a page with request code 1001 rather than
                                // taking payCallback, so its outcome has to come back through
                                // onPayResult.
                                payManager.openCmbPayPage(activity, payInfo, 1001);
                            }
                        }

                        @Override
                        public void onFailure(ApiResult result, boolean isCancel) {
                            super.onFailure(result, isCancel);
                            if (result.getCode() == 50003) {
                                GiftManager.getInstance().refreshGifts();
                            }
                        }
                    });
                }
                super.onConfirmClick(v);
            }
        }.show();
    }

    /**
     * Shows the changed price and, on confirm, launches the same channel with the stored order
     * data; payType 0 uses weixinInfo, while types 1 and 2 both use the alipayInfo string.
     */
    private void showPayDialog(final GiftBean prop, int payType, final String orderNo, final WeiXinPayInfo weixinInfo, final String alipayInfo) {
        new BaseDialog(activity) {
            @Override
            public View createContentView(ViewGroup parent) {
                ViewGroup parent1 = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_pay_change, parent, false);
                TextView tvPrice = (TextView) parent1.findViewById(R.id.tv_price);
                String gold = "" + prop.getPrice();
                SpannableString text = new SpannableString(activity.getString(R.string.dialog_pay_member_change_text, gold));
                // The highlight covers the first place where the price text appears in the
                // formatted message; for a price of 8.0 the text searched for is "8.0".
                int goldIndex = text.toString().indexOf(gold);
                text.setSpan(new ForegroundColorSpan(0xFFFB5233), goldIndex, goldIndex + gold.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrice.setText(text);
                return parent1;
            }

            @Override
            public void onConfirmClick(View v) {
                if (payType == 0) {
                    payManager.payWithWeixin(activity, payCallback, weixinInfo, orderNo);
                } else if (payType == 1) {
                    payManager.payWithAlipay(activity, payCallback, alipayInfo, orderNo);
                } else if (payType == 2) {
                    payManager.openCmbPayPage(activity, alipayInfo, 1001);
                }
                super.onConfirmClick(v);
            }
        }.show();
    }

    /**
     * Success clears payFailed and starts the confirmation poll; failure marks the order failed,
     * drops pendingOrderNo and closes the pay-error dialog; the orderNo argument is not read by
     * either.
     */
    PaymentApi.PayCallback payCallback = new PaymentApi.PayCallback() {
        @Override
        public void onSuccess(String orderNo) {
            payFailed = false;
            checkPendingPay();
        }

        @Override
        public void onFailure(String orderNo) {
            payFailed = true;
            pendingOrderNo = null;
            if (payNetErrorDialog != null && payNetErrorDialog.isShowing()) {
                payNetErrorDialog.dismiss();
            }
        }
    };

    /**
     * Built once; confirm runs checkPendingPay again and so needs pendingOrderNo still set, while
     * cancel clears it so that no later check can start for that order.
     */
    private void showPayErrorDialog() {
        if (payNetErrorDialog == null) {
            payNetErrorDialog = new ConfirmDialog(activity, R.string.dialog_pay_net_error) {
                @Override
                public View createContentView(ViewGroup parent) {
                    View view = super.createContentView(parent);
                    setButtonTexts("支付成功", "支付失败");
                    return view;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    checkPendingPay();
                }

                @Override
                protected void onCancelClick(View v) {
                    super.onCancelClick(v);
                    pendingOrderNo = null;
                }
            };
            // Neither the back key nor an outside touch closes it, so the user has to pick one of
            // the two answers.
            payNetErrorDialog.setCancelable(false);
            payNetErrorDialog.setCanceledOnTouchOutside(false);
        }
        payNetErrorDialog.show();
    }

    /**
     * Its confirm button retries the check; cancelling keeps pendingOrderNo, so recheckPay can
     * still confirm the order later.
     */
    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new ConfirmDialog(activity, R.string.dialog_net_error) {
                @Override
                public View createContentView(ViewGroup parent) {
                    View view = super.createContentView(parent);
                    setButtonTexts("我已检查网络", "取消");
                    return view;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    checkPendingPay();
                }
            };
            netErrorDialog.setCancelable(false);
            netErrorDialog.setCanceledOnTouchOutside(false);
        }
        netErrorDialog.show();
    }

    /**
     * Runs inside the order-state handler right after GiftManager.updateBuyIds, then resends
     * whichever gift is selected now with buyAndSend true.
     */
    private void onPaySuccess() {
        pendingOrderNo = null;
        EventBus.getDefault().post(new StateEvent(3));
        GiftBean selectedGift = adapter.getSelectedGift();
        if (selectedGift != null) {
            onSendGift(selectedGift, true);
        }
        EventTracker.trackGiftBuySuccess(App.appContext);
    }

    /**
     * A gift with buy ids goes to the listener with the first id; otherwise, after a member check
     * for VIP gifts, a gift with price <= 0 goes to the listener with -1 and a priced gift opens
     * the payment dialog; for example, buy ids [17] give onPurchase(id, 17, flag).
     */
    private void onSendGift(GiftBean gift, boolean buyAndSend) {
        List<Integer> buyIds = gift.getBuyIds();
        if (buyIds != null && buyIds.size() > 0) {
            if (purchaseListener != null) {
                purchaseListener.onPurchase(gift.getId(), buyIds.get(0), buyAndSend);
            }
        } else {
            if (gift.getPrice() <= 0) {
                // Both non-owned branches close any loading left from a payment check before a
                // dialog or callback follows.
                dismissLoading();
                if (gift.isNeedVip() && !UserSession.getUser().isMember()) {
                    showPlusVDialog();
                } else {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchase(gift.getId(), -1, buyAndSend);
                    }
                }
            } else {
                dismissLoading();
                if (gift.isNeedVip() && !UserSession.getUser().isMember()) {
                    showPlusVDialog();
                } else {
                    showPayNewDialog(gift);
                }
            }
        }
    }

    /**
     * Public entry for the host; it has no effect unless an order is pending, not marked failed,
     * and no poll is running.
     */
    public void recheckPay() {
        checkPendingPay();
    }

    /**
     * RESULT_OK is ignored when no order is pending, and any other result code counts as a
     * failure; the string passed on is not read by payCallback.
     */
    public void onPayResult(int payResult) {
        if (payResult == Activity.RESULT_OK) {
            if (TextUtils.isEmpty(pendingOrderNo)) {
                return;
            }
            payCallback.onSuccess(pendingOrderNo);
        } else {
            payCallback.onFailure("支付失败");
        }
    }

    /**
     * Keeps a single dialog that cannot be cancelled; later calls only replace its message and
     * show it if it is hidden.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext(), msg);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        } else {
            loadingDialog.setMessage(msg);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Matching uses List.indexOf and so follows GiftBean's equals; when nothing matches, nothing
     * changes; it needs the adapter built by loadGifts.
     */
    public void updateGift(GiftBean gift) {
        int idx = gifts.indexOf(gift);
        if (idx >= 0) {
            gifts.set(idx, gift);
            adapter.notifyItemChanged(idx);
        }
    }

    public void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    /**
     * Registration here is paired with removal on detach, so GiftManager stops calling into the
     * panel once it leaves the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GiftManager.getInstance().addRefreshListener(giftListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GiftManager.getInstance().removeRefreshListener(giftListener);
    }

    /**
     * Reacts only when this view itself becomes VISIBLE; the guard in loadGifts turns repeated
     * calls into no-ops.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility == VISIBLE) {
            loadGifts();
        }
    }

    /**
     * Does nothing before the adapter exists; the list handed to GiftAdapter2 is refilled in place
     * and the previous selection is reapplied before the full redraw.
     */
    GiftManager.RefreshListener giftListener = new GiftManager.RefreshListener() {
        @Override
        public void onRefresh() {
            if (adapter != null) {
                GiftBean selectedGift = adapter.getSelectedGift();
                gifts.clear();
                gifts.addAll(GiftManager.getInstance().getGifts());
                adapter.selectGift(selectedGift, false);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onGiftUpdated(GiftBean gift) {

        }

        @Override
        public void onGiftDownloaded(GiftBean gift, String filePath) {

        }
    };

    /**
     * With no selected gift nothing is sent, but the click is still tracked; sends from the button
     * pass buyAndSend false.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_gift) {
            GiftBean gift = adapter.getSelectedGift();
            if (gift != null) {
                onSendGift(gift, false);
            }
            EventTracker.trackGiftSendClick(App.appContext);
        }
    }

    /**
     * Every item delivered by the adapter must be a GiftBean, or this cast throws.
     */
    @Override
    public void onClick(Object bean, View view, int position) {
        onGiftItemClick((GiftBean) bean, view, position);
    }

    /**
     * Only the gift is used; the item view and position are ignored.
     */
    public void onGiftItemClick(GiftBean gift, View item, int position) {
        onGiftSelected(gift);
    }

    /**
     * purchaseId is the gift's first buy id, or -1 for a free gift; buyAndSend is true only when
     * the call follows a confirmed payment.
     */
    public interface PurchaseListener {
        void onPurchase(int giftId, int purchaseId, boolean buyAndSend);
    }
}
