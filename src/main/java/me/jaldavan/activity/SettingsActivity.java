/*
 * Hosts the settings menu, where each handler guards against repeated taps and then opens a
 * related screen, flips the notification preference, shares the app or logs out. Logout uses the
 * framework's id-based dialogs: showDialog(1) leads to onCreateDialog with that id. Confirming
 * stops push, clears stored login data and restarts at HomeActivity in a fresh task. The notice
 * checkbox is read from Settings on creation and written back on every toggle.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.PushApi;
import me.jaldavan.api.Settings;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;

/** 设置 */
public class SettingsActivity extends BaseActivity {

    private CheckedTextView checkNotice;
    private TextView tvVersion;

    @Override protected int swipeBackMode() {
        return 1;
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(23);
        setContentView(R.layout.activity_settings);

        checkNotice = (CheckedTextView) findViewById(R.id.check_notice);
        // Initialised from the stored preference, so the checkbox shows the saved state each time
        // the screen opens.
        checkNotice.setChecked(Settings.isNotice());

        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText(Utils.getLocalAppVersion(mContext));

    }

    public void checkUpdate(View v) {
        ViewUtils.preventMultipleClicks(v);
        ViewUtils.checkVersionUpdate(mContext, true);
    }

    public void disableAccount(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, DisableAccountActivity.class));
        overridePendingTransitionEnter();
    }

    public void feedback(View v) {
        ViewUtils.preventMultipleClicks(v);

        // Builds a User with a fixed uid and nick instead of a loaded profile, so the chat screen
        // opens against that account.
        User user = new User();
        user.setUid("A6UNX8894302203621GD");
        user.setNick("客服");
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    public void share(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent more = new Intent(Intent.ACTION_SEND);
        more.setType("text/*");
        more.putExtra(Intent.EXTRA_TEXT, "Lumi（中文名：遇见）－高端实名制婚恋，同城相亲征婚交友找对象  http://m.lumiapp.example/");
        // Any exception from launching the chooser is swallowed, so a failed share leaves the
        // settings screen as it was.
        try {
            startActivity(Intent.createChooser(more, "系统分享"));
        } catch (Exception ignored) {
        }
    }

    public void toggleNotice(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Flips the checkbox first and then stores its new state, so the saved value always
        // matches what is shown.
        checkNotice.setChecked(!checkNotice.isChecked());
        Settings.setNotice(checkNotice.isChecked());
    }

    public void modifyPhone(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, PhoneActivity.class));
        overridePendingTransitionEnter();
    }

    public void toBlackList(View v) {
        ViewUtils.preventMultipleClicks(v);
        startActivity(new Intent(mContext, BlackActivity.class));
        overridePendingTransitionEnter();
    }

    public void modifyPassword(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent(mContext, PhoneAuthActivity.class);
        startActivity(intent);
        overridePendingTransitionEnter();
    }

    public void logoff(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Id 1 must match the check in onCreateDialog; the framework builds the dialog on first
        // show and may reuse it afterwards.
        showDialog(1);
    }

    /*----------------------------------------------------------对话框START*/
    @Override protected Dialog onCreateDialog(int id) {
        if (1 == id) {
            return new ConfirmDialog(mContext, R.string.confirm_logout) {
                @Override public void onConfirm(View v) {
                    super.onConfirm(v);
                    // Push is stopped before login data is cleared, and the new task started with
                    // CLEAR_TASK removes every screen that relied on a logged-in user.
                    new PushApi(SettingsActivity.this.mContext).endPush();
                    UserApi.clearLoginInfo();
                    Intent intent = new Intent(SettingsActivity.this.mContext, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.no_alpha, R.anim.activity_bottom_out);
                }
            };
        }
        return super.onCreateDialog(id);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    /*----------------------------------------------------------对话框END*/

    @Override protected void transparentStatusBar(int statusHeight) {
        super.transparentStatusBar(statusHeight);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top), statusHeight);
    }
}
