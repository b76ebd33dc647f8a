/*
 * Collects a user's real name and ID-card number, then sends the user to payment or straight to
 * the ID-auth screen depending on whether the account has paid. onCreate forwards paid accounts at
 * once; otherwise it starts a pay-product request and initViews wires a custom ID keypad that
 * slides up below the ID field. Whether that panel is open is read from its translationY, which
 * touch dispatch and back handling both use to decide whether to slide it away. onClickOk
 * validates the input, writes it into the shared User and then picks the next screen, while
 * event-bus subscriptions close the screen on app exit or completed payment.
 */
package me.jaldavan.activity.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.api.AccountApi;
import me.jaldavan.api.IdAuthRequest;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.User;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.entity.event.PaySuccessEvent;
import me.jaldavan.net.NetworkUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.IdCardValidator;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.app.ForegroundWatcher;
import me.jaldavan.view.IDInputView;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubmitIDActivity extends BaseActivity {

    /**
     * Built in onCreate; onClickOk reuses it to request the pay product again, passing true
     * instead of false, when payProduct is still null.
     */
    private IdAuthRequest authTask;

    private IDInputView idInputView;
    private CheckedTextView zhimaCheck;
    private CheckedTextView educationCheck;
    private EditText nameEdit;
    EditText idEdit;
    View okButton;

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    protected boolean allowsSwipeBack() {
        return false;
    }

    /**
     * Read once when the activity is constructed; onClickOk writes the validated name and ID into
     * this same object, and both navigation methods read them back from it.
     */
    private User user = AccountApi.getUser();
    /**
     * Package-visible and never assigned in this class; while it is null, onClickOk requests the
     * product instead of opening PayActivity.
     */
    PayProduct payProduct = null;

    /**
     * Kept in step with show and hide of the panel, but the raised check itself relies on
     * translationY, not on this flag.
     */
    boolean idInputShown;
    /**
     * Lets the popularity toast appear at most once per activity instance, on the first unticking
     * of either checkbox.
     */
    boolean popularityTipPending = true;

    /**
     * With the clearTop extra it starts EditRegInfoActivity afresh, passes the flag on and
     * finishes; otherwise it calls the base back behaviour directly, bypassing this class's
     * onBackPressed so the panel check is not repeated. The exit transition runs in both cases.
     */
    final void exitToRegInfo() {

        boolean clear = getIntent().getBooleanExtra("clearTop", false);
        if (clear) {
            Intent intent = new Intent(context, EditRegInfoActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }

        applyExitTransition();

    }

    private void initViews() {
        okButton = findViewById(R.id.btn_ok);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        idEdit = (EditText) findViewById(R.id.edit_ID);
        idInputView = (IDInputView) findViewById(R.id.input_view);
        zhimaCheck = (CheckedTextView) findViewById(R.id.check_zhima);
        educationCheck = (CheckedTextView) findViewById(R.id.check_education);

        nameEdit.setText(user.getName());
        idEdit.setText(user.getIdCard());

        // Keeps the system keyboard down for both fields, so the custom panel wired below serves
        // ID entry instead.
        ViewUtils.hideSoftInput(nameEdit);
        ViewUtils.hideSoftInput(idEdit);

        idInputView.setOnKeyListener(new IdInputKeyListener(this));
        idEdit.setOnFocusChangeListener(new IdFocusChangeListener(this));
        idEdit.setOnClickListener(new IdClickListener(this));
        // 不让文本框弹出默认的选择菜单项，即弹出的ID虚拟键盘不会显示在上面
        idEdit.setLongClickable(false);

    }

    /**
     * The parked position is 249dp (see hideInputPanel); anything under 247dp counts as raised, so
     * a panel that is partly slid in, or still animating away, is treated as open.
     */
    private boolean isInputPanelRaised() {
        return idInputView.getTranslationY() < DensityUtils.dp2px(247.0F);
    }

    private void hideInputPanel() {
        idInputShown = false;
        // Both animations start from the view's current offset, so an interrupted slide does not
        // jump; the panel parks at 249dp and the OK button returns to 0.
        ViewUtils.animateTranslationY(idInputView, 1, idInputView.getTranslationY(),
                DensityUtils.dp2px(249.0F), 200);
        ViewUtils.animateTranslationY(okButton, 1, okButton.getTranslationY(), 0.0F, 300);
    }

    final void showInputPanel() {
        idInputShown = true;
        // The runnable is posted with a 10ms delay on the ID field's queue, so it runs after this
        // call returns, while the panel starts sliding to offset 0 right away.
        idEdit.postDelayed(new ShowInputPanelRunnable(this),10);
        ViewUtils.animateTranslationY(idInputView, 1, idInputView.getTranslationY(), 0.0F, 200);
    }

    private void showPopularityTip() {
        // The flag is cleared even when nothing is shown, so only the very first call can ever
        // display the toast.
        if (popularityTipPending) {
            ToastMaker.make(R.string.toast_auth_id_popularity, 2000).setBackgroundColor(getResources().getColor(R.color.toast_bg_normal)).show();
        }
        popularityTipPending = false;
    }

    /**
     * Forwards the incoming clearTop extra unchanged along with name, ID and the education tick;
     * this activity is not finished here.
     */
    private void goToAuthId() {
        Intent intent = new Intent(context, AuthIDActivity.class);
        intent.putExtra("username", user.getName());
        intent.putExtra("idcard", user.getIdCard());
        intent.putExtra("education", educationCheck.isChecked());
        intent.putExtra("clearTop",
                getIntent().getBooleanExtra("clearTop", false));
        startActivity(intent);
        applyEnterTransition();
    }

    /**
     * Requires connectivity before handing off to PayActivity; offline it only shows an error
     * toast. Unlike goToAuthId, clearTop is not forwarded.
     */
    final void goToPay() {

        if (!NetworkUtils.isConnected(this)) {
            ToastMaker.makeError(R.string.toast_net_error).show();
            return;
        }

        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("username", user.getName());
        intent.putExtra("idcard", user.getIdCard());
        intent.putExtra("education", educationCheck.isChecked());
        intent.putExtra("PayProduct", payProduct);
        startActivity(intent);

        applyEnterTransition();

    }

    @Override
    protected void setTitleBarColor(int color) {
        super.setTitleBarColor(color);
        // Also paints the title bar view in this layout, on top of what the base class does.
        ViewUtils.setBackgroundColor(findViewById(R.id.title_bar), color);
    }

    /**
     * Only unticking, true to false, can trigger the one-time popularity tip.
     */
    public void checkEducation(View v) {
        educationCheck.setChecked(!educationCheck.isChecked());
        if (!educationCheck.isChecked()) showPopularityTip();
    }

    public void checkZhiMa(View v) {
        zhimaCheck.setChecked(!zhimaCheck.isChecked());
        if (!zhimaCheck.isChecked()) showPopularityTip();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        float eventY = ev.getY();
        int barHeight = 0;
        // The navigation bar height is subtracted so the panel's top edge is computed above the
        // bar when one exists.
        if (DensityUtils.hasNavigationBar()) {
            barHeight = DensityUtils.getNavigationBarHeight(getBaseContext());
        }

        // 点击ID输入键盘和输入框以外的区域时收起键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN && idInputView != null) {
            // Example: with a 1920px screen, a 600px panel and a 120px bar, a touch counts only if
            // eventY is below 1200, i.e. above the panel's top; touches on the panel itself leave
            // it up.
            if (isInputPanelRaised() && eventY < ViewUtils.getScreenHeight() - idInputView.getHeight() - barHeight) {
                int[] location = new int[2];
                idEdit.getLocationOnScreen(location);
                // Touches within the ID field's vertical span keep the panel raised, so tapping
                // the field again does not close it.
                if (eventY > location[1] + idEdit.getHeight() || eventY < location[1]) {
                    hideInputPanel();
                }
            }
        }

        // The event is always passed on, so hiding the panel never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses a raised ID panel; only a further press leaves the screen.
        if (isInputPanelRaised()) {
            hideInputPanel();
        } else {
            exitToRegInfo();
        }
    }

    public void onClickOk(View v) {
        ViewUtils.hideSoftInput(v);
        String name = nameEdit.getText().toString();
        // An empty name shows a toast and stops; an invalid ID below returns with no message from
        // this method.
        if (StringUtils.isEmpty(name)) {
            ToastMaker.makeError(R.string.toast_auth_id_name_null).show();
            return;
        }
        // Upper-cased before validation, so letters typed in lower case are checked and stored
        // upper-cased.
        String id = idEdit.getText().toString().toUpperCase();
        if (!IdCardValidator.validate(id)) {
            return;
        }

        // The shared User is only updated after both checks pass; the next screens read name and
        // ID back from it.
        user.setName(name);
        user.setIdCard(id);

        // Paid accounts skip payment; unpaid ones go to pay if the product is present, otherwise
        // the product is requested again and AuthSubmitCallback receives the result.
        if (AccountApi.getAccount().isPay()) {
            goToAuthId();
        } else if (payProduct != null) {
            goToPay();
        } else {
            authTask.requestPayProduct(true).setResultCallback(new AuthSubmitCallback(this));
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A paid account never sees this form: it is forwarded to AuthIDActivity with clearTop
        // passed on, and this activity finishes before any layout is inflated.
        if (AccountApi.getAccount().isPay()) {
            Intent intent = new Intent(context, AuthIDActivity.class);
            intent.putExtra("clearTop",
                    getIntent().getBooleanExtra("clearTop", false));
            startActivity(intent);
            applyRedirectTransition();
            finish();
            return;
        }

        initWindowFlags(23);
        setContentView(R.layout.activity_submit_id);
        authTask = new IdAuthRequest(context);
        // The pay product starts loading before the views are bound, with AuthLoadCallback
        // receiving the result.
        authTask.requestPayProduct(false).setResultCallback(new AuthLoadCallback(this));
        initViews();
        ForegroundWatcher.register(this, new ForegroundListener(this));
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }


    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        // Ids 0 and 1 build this screen's two own dialogs; any other id falls back to the base
        // class.
        switch (dialogId) {
            case 0:
                dialog = new ExitConfirmDialog(this, context);
                break;
            case 1:
                dialog = new AuthBackTipDialog(this, context, R.string.auth_back_tip);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Delivered on the main thread; any app-exit event closes this screen unconditionally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitApp(ExitAppEvent event) {
        finish();
    }

    /**
     * A pay-success event closes the screen only if the account now reports paid; otherwise it
     * stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaySuccess(PaySuccessEvent event) {
        if (AccountApi.getAccount().isPay()) {
            finish();
        }
    }

}
