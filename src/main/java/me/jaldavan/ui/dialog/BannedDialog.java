/*
 * Shows a dialog that cannot be cancelled and that reports a ban, either on the current user
 * (banned true) or on another user (banned false). A static flag records whether an instance is
 * up, so showBanned opens at most one at a time; show, dismiss and onDetachedFromWindow keep that
 * flag in step. For the user's own ban, the button opens a chat with a fixed service account. Each
 * time the window regains focus, the dialog asks the server for the user state: success dismisses
 * it, and failure code 21104 refreshes the reason text. For another user's ban, the button goes
 * back or closes the dialog.
 */
package me.jaldavan.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.font.TextView;

/**
 * 封号对话框
 * <p>
 */
public class BannedDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Shared by all instances. It becomes true in show and false in dismiss or on detach, so a
     * dialog removed without dismiss still clears it.
     */
    private static boolean isShowing;

    private TextView titleView;
    private TextView subTextView;

    private boolean banned;
    private String reason;
    private BaseActivity activity;

    /**
     * The constructor is private, so instances come only from showBanned, which checks the shared
     * flag first.
     */
    private BannedDialog(BaseActivity activity, boolean banned, String reason) {
        super(activity);
        this.banned = banned;
        this.reason = reason;
        this.activity = activity;
    }

    public static boolean isDialogShowing() {
        return isShowing;
    }

    /**
     * Returns false when a ban dialog is already up or no activity is available, and true after
     * showing one. The passed context is used only when it is a BaseActivity that is not
     * destroyed; otherwise the AppManager current activity is used.
     */
    public static boolean showBanned(Context context, boolean banned, String reason) {
        if (isDialogShowing()) {
            return false;
        }

        BaseActivity ac = context instanceof BaseActivity && !((BaseActivity) context).isDestroyed()?
                (BaseActivity) context : AppManager.getInstance().getCurrentActivity();

        if (ac == null) {
            return false;
        }

        BannedDialog bd = new BannedDialog(ac, banned, reason);
        bd.show();
        return true;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_banned_card, parent, false);
        initViews(v);
        return v;
    }

    /**
     * A null or empty reason hides the sub text entirely. This runs at setup and again when the
     * server returns a new reason.
     */
    private void updateSubText() {
        if (TextUtils.isEmpty(reason)) {
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setVisibility(View.VISIBLE);
            subTextView.setText(reason);
        }
    }

    private void initViews(View v) {
        titleView = (TextView) v.findViewById(R.id.tv_title);
        subTextView = (TextView) v.findViewById(R.id.tv_sub_text);

        TextView sureButton = (TextView) v.findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(this);

        // The label, title and icon come from banned. The own ban gets the appeal label with the
        // icon on the right; another user's ban gets the back label with the icon on the left.
        int btnTextId = 0;
        if (banned) {
            titleView.setText(R.string.banned_title_for_me);

            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_banned_enter);

            sureButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            btnTextId = R.string.banned_btn_appeal;
        } else {
            titleView.setText(R.string.banned_title_for_ta);

            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_banned_back);

            sureButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);


            btnTextId = R.string.str_back;
        }

        sureButton.setText(btnTextId);

        updateSubText();
    }

    private void onBackOrExit() {
        // On OthersCenterActivity or ChatActivity the activity handles back itself; on any other
        // activity only the dialog is dismissed.
        if (activity instanceof OthersCenterActivity || activity instanceof ChatActivity) {

            activity.onBackPressed();
        } else {
            dismiss();
        }
    }

    private void contactService() {
        // Builds the chat partner locally from a fixed uid and nickname and sends it as the "user"
        // extra. The dialog stays open while the chat is shown.
        User service = new User();
        service.setUid("A6UNX8894302203621GD");
        service.setNick("客服");

        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("user", service);

        activity.startActivity(intent);
        activity.enterFromRight();
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the tapped view to block repeated taps.
        ViewUtils.disableClickTemporarily(v);

        if (v.getId() == R.id.btn_sure) {
            if (banned) {
                contactService();
            } else {
                onBackOrExit();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShowing = false;
    }

    @Override
    public void show() {
        super.show();
        isShowing = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the next line, this means back and outside taps cannot close the dialog;
        // only dismiss, a successful state check or leaving the activity removes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 自己被封号，页面获取焦点时检查一次是否解封
        if (banned && hasFocus) {
            // Runs on every focus gain while banned, for example on return from the service chat.
            // The task is registered with the activity here and removed again in onFinish.
            ApiTask task = new UserApi(activity).checkUserState(null).startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);

                    dismiss();
                }

                @Override
                public void onFailure(ApiResult result, boolean afterProcess) {
                    super.onFailure(result, afterProcess);

                    // Only failure code 21104 replaces the reason; any other failure leaves the
                    // shown text as it was.
                    if (result.getCode() == 21104) {
                        reason = result.getString("reason");
                        updateSubText();
                    }
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);

                    activity.removeRequest(task);
                }
            });

            activity.addRequest(task);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears the flag before the parent detaches the window, so a dialog torn down with its
        // activity does not block later calls to showBanned.
        isShowing = false;
        super.onDetachedFromWindow();
    }

}
