/*
 * Takes the user through paying for a product during registration and then confirming identity. A
 * user who has already paid is redirected before any layout is shown. A pending order id is kept
 * in preferences under a per-user key, so each time the activity starts, resumeOrderCheck polls
 * the order status again through pollOrderStatus, with OrderQueryCallback and RetryTask receiving
 * the attempt state. The verifying and paymentCanceled flags are package-visible state: verifying
 * blocks the OK button and back navigation, and paymentCanceled stops polling. Once payment
 * succeeds the stored order is dropped, and identity is either submitted or entered on
 * AuthIDActivity.
 */
package me.jaldavan.activity.register;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.activity.MainActivity;
import me.jaldavan.api.AccountApi;
import me.jaldavan.api.IdAuthRequest;
import me.jaldavan.api.PaymentCallback;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.RegStep;
import me.jaldavan.entity.User;
import me.jaldavan.entity.event.PaySuccessEvent;
import me.jaldavan.net.NetworkUtils;
import me.jaldavan.stat.StatisticsUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.watcher.ForegroundWatcher;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.dialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

public class PayActivity extends BaseActivity {

    /**
     * While true, resumeOrderCheck and pollOrderStatus send no order query.
     */
    boolean paymentCanceled;

    /**
     * True from the start of a poll until it ends. It keeps resumeOrderCheck from starting a
     * second poll, and it makes the OK button and back key refuse to proceed.
     */
    boolean verifying;

    IdAuthRequest orderApi;

    private AccountApi userApi;

    private TextView originalPriceView;

    private TextView priceView;

    private LoadingDialog payNetErrorDialog;

    private LoadingDialog netErrorDialog;

    /**
     * Read once when the activity object is built. onCreate finishes at once if it is null, so
     * getOrderKey may assume a user.
     */
    private User currentUser = AccountApi.getCurrentUser();

    PayProduct product = null;

    PaymentCallback payListener = new PayCallbackImpl(this);

    View confirmButton;

    private void verifyIdentity() {
        String username = getIntent().getStringExtra("username");
        String idcard = getIntent().getStringExtra("idcard");
        boolean education = getIntent().getBooleanExtra("education", true);
        // A missing name or id number sends the user to AuthIDActivity to enter them. Passing -1
        // keeps the identityCount extra off that intent. education defaults to true when the extra
        // is absent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(idcard)) {
            goToAuthId(username, idcard, education, -1);
            return;
        }
        userApi.submitIdentity(username, idcard, education, false)
                .enqueue(new IdVerifyCallback(this, username, idcard, education));
    }

    final void goToRegComplete() {
        Intent intent = new Intent(context, RegCompleteActivity.class);
        // Clearing the task leaves RegCompleteActivity as the only screen in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        animateForward();
        finish();
    }

    // Queries the order status; remainTimes is how many queries are still allowed
    final void pollOrderStatus(final String orderId, final int remainTimes, boolean redirectable) {
        verifying = true;
        // Out of attempts: polling stops, and dialog 2 (PayErrorDialog) appears only when the
        // caller allows redirecting.
        if (remainTimes <= 0) {
            verifying = false;
            hideVerifyingDialog();
            if (redirectable)
                showDialog(2);
        } else {
            if (payNetErrorDialog != null && payNetErrorDialog.isShowing()) {
                payNetErrorDialog.dismiss();
            }
            // A canceled payment or a lost connection ends the poll early. Being offline also
            // shows dialog 1 (NetErrorDialog).
            if (paymentCanceled) {
                verifying = false;
                hideVerifyingDialog();
                return;
            }
            if (!NetworkUtils.isConnected(this)) {
                verifying = false;
                hideVerifyingDialog();
                ToastMaker.make(R.string.toast_net_error).show();
                showDialog(1);
                return;
            }
            if (netErrorDialog != null && netErrorDialog.isShowing()) {
                netErrorDialog.dismiss();
            }
            // The callback receives the remaining count, the order id and the redirect flag for
            // this attempt.
            orderApi.queryOrder(orderId, false).enqueue(new OrderQueryCallback(this, remainTimes, orderId, redirectable));
        }
    }

    private void goToAuthId(String username, String idcard, boolean education, int identityCount) {
        Intent intent = new Intent(context, AuthIDActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("idcard", idcard);
        intent.putExtra("education", education);
        // Only a positive count is passed on. When it is absent, handling is left to
        // AuthIDActivity.
        if (identityCount > 0) intent.putExtra("identityCount", identityCount);
        intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
        startActivity(intent);
        animateForward();
        finish();
    }

    private void showProduct(PayProduct product) {
        originalPriceView.setText(getString(R.string.str_price, product.getOriginalPrice()));
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        SpannableString ss = new SpannableString(getString(R.string.pay_activity_price, "" + product.getPrice()));
        // Text from index 4 to the end is drawn at 16 dip. The formatted price string must
        // therefore be at least 4 characters long, or setSpan throws.
        ss.setSpan(new AbsoluteSizeSpan(16, true), 4, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(ss);
    }

    final void scheduleOrderPoll(final String orderId, final int times, final boolean redirectable) {
        // The retry runs about one second later through the message queue of priceView, on the
        // main thread.
        priceView.postDelayed(new RetryTask(this, orderId, times, redirectable), 1000);
    }

    private boolean redirectIfPaid() {
        // A paid user skips this screen. The user goes to AuthIDActivity if the id card step is
        // not done, and otherwise to MainActivity in a fresh task. Returns true when it has
        // navigated away.
        RegStep step = AccountApi.getRegStep();
        if (step.isPay()) {
            Intent intent;
            if (!step.isIdCard()) {
                intent = new Intent(context, AuthIDActivity.class);
                intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
            } else {
                intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            animateForward();
            finish();
            return true;
        }
        return false;
    }

    private void loadProduct() {
        PayProduct product = getIntent().getParcelableExtra("PayProduct");
        // A product passed in the intent is shown directly. Otherwise it is fetched with the flag
        // false, whereas ensureProduct passes true.
        if (product == null)
            orderApi.fetchProduct(false).enqueue(new ProductFetchCallback(this));
        else {
            this.product = product;
            showProduct(product);
        }
    }

    private void initViews() {
        confirmButton = findViewById(R.id.btn_ok);
        originalPriceView = (TextView) findViewById(R.id.tv_original_price);
        priceView = (TextView) findViewById(R.id.tv_price);
        // Screens under 1000 pixels tall hide the fix_height view.
        if (ViewUtils.getScreenHeight() < 1000)
            findViewById(R.id.fix_height).setVisibility(View.GONE);
    }

    final void resumeOrderCheck() {
        // Runs from onStart. A poll already running, or a canceled payment, keeps it from starting
        // another.
        if (!verifying) {
            final String orderId = PrefsUtils.get(getClass().getName(), getOrderKey(), null);
            if (!TextUtils.isEmpty(orderId) && !paymentCanceled) {
                showVerifyingDialog();
                pollOrderStatus(orderId, isLongPoll ? 3 : 1, true);
            }
        }
    }

    @Override
    protected void applyTitleBarInset(int statusBarHeight) {
        super.applyTitleBarInset(statusBarHeight);
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (verifying) {
            showDialog(5);
        } else {
            super.onBackPressed();
            StatisticsUtils.trackPayAction(this, false);
            animateBack();
        }
    }

    public void onClickOk(View v) {
        ViewUtils.hideKeyboard(v);
        if (verifying) {
            ToastMaker.make(R.string.toast_verifting).show();
        } else {
            StatisticsUtils.trackPayAction(this, true);
            if (redirectIfPaid())
                return;
            // With a stored order id, that order is queried again with the flag true instead of
            // starting a new one. Without an id, the product choice is shown.
            final String orderId = PrefsUtils.get(getClass().getName(), getOrderKey(), null);
            if (TextUtils.isEmpty(orderId)) {
                ensureProduct();
            } else {
                orderApi.queryOrder(orderId, true).enqueue(new OrderPayCallback(this));
            }
        }
    }

    final void ensureProduct() {
        if (product != null) {
            // Dialog 3 is PayProductDialog. When no product is held yet, it is fetched first
            // through ProductLoadCallback.
            showDialog(3);
        } else
            orderApi.fetchProduct(true).enqueue(new ProductLoadCallback(this));
    }

    @NonNull
    final String getOrderKey() {
        // Keeps one pending order per user: uid 42 gives the key orderId42 in the preference file
        // of this class.
        return "orderId" + currentUser.getUid();
    }

    final void onPaySuccess() {
        // The order is removed first, so a later onStart finds no id and does not poll an order
        // that is finished.
        PrefsUtils.remove(getClass().getName(), getOrderKey());
        EventBus.getDefault().post(new PaySuccessEvent());
        verifyIdentity();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentUser == null) {
            finish();
            return;
        }
        // The paid check runs before setContentView, so a redirected user never inflates this
        // layout. initViews must come before loadProduct because showProduct writes to the price
        // views.
        if (redirectIfPaid())
            return;
        setContentView(R.layout.activity_pay);
        userApi = new AccountApi(context);
        orderApi = new IdAuthRequest(context);
        initViews();
        ForegroundWatcher.watch(this, new PayLoginCallback(this));
        loadProduct();
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 4) {
            // Dialog 4 is the only one built from arguments.
            return new PayDialog(this, context, args);
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 5:
                Dialog dialog = new ExitConfirmDialog(this, this, R.string.toast_verifting_exit);
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            case 1:
                // Dialogs 1 and 2 are kept in fields so pollOrderStatus can dismiss them when a
                // later attempt goes ahead. The user cannot cancel either of them.
                netErrorDialog = new NetErrorDialog(this, this, R.string.dialog_net_error);
                netErrorDialog.setCancelable(false);
                netErrorDialog.setCanceledOnTouchOutside(false);
                return netErrorDialog;
            case 2:
                payNetErrorDialog = new PayErrorDialog(this, this, R.string.dialog_pay_net_error);
                payNetErrorDialog.setCancelable(false);
                payNetErrorDialog.setCanceledOnTouchOutside(false);
                return payNetErrorDialog;
            case 3:
                return new PayProductDialog(this, context);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start, including coming back to the foreground, resumes checking any stored order.
        resumeOrderCheck();
    }
}
