/*
 * Settings screen: each tapped row opens another page, shares the app, shows a dialog or clears
 * the cache, while one toggle saves the image mode locally and uploads the whole client config.
 * Cache size is measured on a background thread and posted back to the main thread; clearing the
 * cache runs the same way and then measures again. Logging out needs a password, so a user without
 * one is first sent to set a password, and a successful result from that page brings back the
 * logout dialog. A SignalEvent from the event bus refreshes the password row title.
 */
package me.jaldavan.ui.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.SignalEvent;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.activity.self.BlackActivity;
import me.jaldavan.ui.activity.self.DisableAccountActivity;
import me.jaldavan.ui.activity.self.PasswordSettingActivity;
import me.jaldavan.ui.activity.self.PhoneActivity;
import me.jaldavan.ui.activity.self.PhoneAuthActivity;
import me.jaldavan.ui.fragment.ShareDialogFragment;
import me.jaldavan.ui.view.setting.SettingBaseItem;
import me.jaldavan.ui.view.setting.SettingInfoItem;
import me.jaldavan.ui.view.setting.SettingToggleItem;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.SystemBarUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***
 * 设置
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The config upload that is running, or null when none is. Starting a new upload cancels a
     * running one, and onFinish drops the reference again.
     */
    private ApiTask dialog;

    /***
     * 显示缓存大小
     */
    private void showCacheSize(String sizeString) {
        SettingInfoItem infoItem = findView(R.id.item_cache);
        infoItem.setSubTitle(getString(R.string.settings_subtitle_clear_cache_size, sizeString));
    }

    /***
     * 上传设置信息到服务器
     */
    private void showConfirmDialog(SettingToggleItem item) {
        // Only the latest config upload is kept, so quick repeated toggles do not leave several
        // requests in flight.
        if (dialog != null && dialog.isRunning()){
            dialog.cancelTask();
        }
        // The whole config from SettingsManager.getConfig() is sent, not just the changed flag, so
        // the server receives every current setting at once.
        dialog = new AppApi(this).updateClientConfig(SettingsManager.getConfig(), true)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isUnexpected) {
                        // A failed upload puts the toggle and the saved setting back to the value
                        // they had before the user flipped it.
                        super.onFailure(result, isUnexpected);
                        /**还原变更操作**/
                        boolean previous = !SettingsManager.isLoadSmallImage2();
                        // This relies on onImageToggleChanged storing the new value before the
                        // upload starts. Example: switching on stores true, so previous is false,
                        // and false is saved again and shown on the toggle.
                        SettingsManager.setLoadSmallImage2(previous);
                        item.setChecked(previous, false);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        // The task is removed from the activity's request list and the field
                        // cleared, so the next toggle starts a fresh upload.
                        removeRequest(dialog);
                        dialog = null;
                    }
                });
        // Registers the task with the activity; it is paired with removeRequest in onFinish.
        addRequest(dialog);
    }

    /***
     * 设置照片模式
     */
    private void onImageToggleChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick) {
        // The new value is stored before uploading, because onFailure works out the old value by
        // negating the stored one. Unlike the notice screen, this uploads whether or not the
        // change came from a user click.
        SettingsManager.setLoadSmallImage2(isChecked);
        showConfirmDialog(item);
    }

    private void updateVersionItem() {
        SettingInfoItem infoItem = findView(R.id.item_version);
        infoItem.setSubTitle(DensityUtils.getVersionName(activity));
    }

    private void updatePasswordItemTitle() {
        SettingBaseItem infoItem = findView(R.id.item_modify_password);
        // With a password already set, the row shows the settings_subtitle_password text;
        // otherwise it shows the title_password_setting text.
        int titleId = UserSession.getRegStep().isPassword() ? R.string.settings_subtitle_password : R.string.title_password_setting;
        infoItem.setTitle(getString(titleId));
    }

    /***
     * 计算App缓存大小
     * */
    private void computeCacheSize() {
        // Runs on the calling thread; refreshCacheSize calls it from a background thread, so the
        // measuring stays off the main thread.
        final String sizeString = CacheUtil.getCacheSignature(getApplicationContext());

        // If the activity was destroyed while measuring, the result is dropped and no view is
        // touched.
        if (isDestroyed()) return;

        /**反馈至主线程**/
        ThreadUtils.runOnMainThread(() -> {
            showCacheSize(sizeString);
        });
    }

    /***
     * 刷新缓存信息显示
     */
    private void refreshCacheSize() {
        // Moves the cache measurement off the main thread; computeCacheSize posts the text back to
        // the main thread itself.
        ThreadUtils.runInBackground(() -> {
            /**开始统计缓存大小**/
            computeCacheSize();
        });
    }

    /***
     * 执行清除缓存操作
     * */
    private void clearCache() {
        /**清除缓存**/
        CacheUtil.clearAllCaches(getApplicationContext());
        /**发送通知刷新UI状态**/
        runOnUiThread(() -> onCacheCleared());
    }

    /**
     * 缓存清理完成后进行显示刷新
     */
    private void onCacheCleared() {
        // Called on the UI thread after clearCache finishes. It measures the now-cleared cache
        // again and hides the loading indicator shown by the cache row's click.
        refreshCacheSize();
        hideLoading();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        /**初始化点击事件**/
        setClickListeners(this,
                R.id.item_share,
                R.id.item_invite,
                R.id.item_modify_password,
                R.id.item_modify_phone,
                R.id.item_black_list,
                R.id.item_disable_account,
                R.id.item_feedback,
                R.id.item_logoff,
                R.id.item_version,
                R.id.item_cache,
                R.id.item_notice,
                R.id.item_helper,
                R.id.item_guide,
                R.id.item_agreement,
                R.id.item_pri_agreement);

        /**照片模式**/
        SettingToggleItem toggleItem = findView(R.id.item_toggle_image);
        // The stored value is applied before the listener is attached, so loading the saved state
        // cannot start an upload.
        toggleItem.setChecked(SettingsManager.isLoadSmallImage2(), false);
        toggleItem.setOnToggleChanged((item, isChecked, isUserClick) -> onImageToggleChanged(item, isChecked, isUserClick));
        /**更新APP版本**/
        updateVersionItem();
        /**刷新APP缓存大小信息**/
        refreshCacheSize();
        /**检查注册阶段**/
        updatePasswordItemTitle();
    }

    @Override
    protected boolean isEventBusEnabled() {
        // Needed for onSettingPassword to receive SignalEvent posts.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 comes from the set-password dialog (id 2). A successful return opens the
        // logout confirmation (id 1), so a user who had no password can go on to log out.
        if(requestCode==101&&resultCode==RESULT_OK){
            showDialog(1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        //是否支持左滑返回
        return true;
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the tapped view so a double tap does not open a page or dialog twice.
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.item_share:  //分享App
                ShareDialogFragment shareDialog = ShareDialogFragment.newInstance(
                        "Lovelink(恋链)App",
                        "http://m.matchmaking.example/",
                        "高端实名制婚恋，同城相亲征婚交友找对象");
                shareDialog.setIconResource(SettingsActivity.this, R.drawable.ic_reg_complete);
                shareDialog.showDialog(getSupportFragmentManager());
                EventTracker.trackEvent(EventTracker.AnalyticsEvent.SHARE_APP);
                break;
            case R.id.item_invite: //邀请码
                startPage(InviteCodeActivity.class);
                enterFromRight();
                break;
            case R.id.item_modify_password:
                // 修改密码
                int type = UserSession.getRegStep().isPassword()? 1:2;
                Intent intent = type==1?new Intent(activity, PhoneAuthActivity.class) : new Intent(activity, PasswordSettingActivity.class);
                startActivity(intent);
                enterFromRight();
                break;
            case R.id.item_modify_phone:
                // 修改手机号
                startPage(PhoneActivity.class);
                enterFromRight();
                break;
            case R.id.item_black_list:
                // 黑名单
                startPage(BlackActivity.class);
                enterFromRight();
                break;
            case R.id.item_disable_account:
                // 注销账号
                startPage(DisableAccountActivity.class);
                enterFromRight();
                break;
            case R.id.item_feedback:
                // 意见反馈
                User user = new User();
                // Feedback opens a chat whose partner is a User built here with only a fixed uid
                // and nick set.
                user.setUid("A6UNX8894302203621GD");
                user.setNick("客服");
                intent =new Intent(activity,ChatActivity.class);
                intent.putExtra("user",user);
                startActivity(intent);
                enterFromRight();
                break;
            case R.id.item_logoff:
                // Logging out is offered only after a password is set. Otherwise dialog 2 asks the
                // user to set one, and onActivityResult then shows dialog 1.
                if (UserSession.getRegStep().isPassword()) {
                    showDialog(1);  // 退出登录
                } else {
                    showDialog(2);  // 提醒设置密码
                }
                break;
            case R.id.item_version: //版本信息
                SystemBarUtils.checkVersion(activity,true);
                break;
            case R.id.item_cache: //清空缓存
                // The loading indicator stays up until clearCache, running in the background,
                // posts onCacheCleared to the UI thread.
                showLoading();
                ThreadUtils.runInBackground(() -> {
                    /**开始清理缓存**/
                    clearCache();
                });
                return;
            case R.id.item_notice: //消息通知设置
                startPage(SettingsNoticeActivity.class);
                enterFromRight();
                break;
            case R.id.item_helper: //常见问题
                QuestionGuideActivity.openHelpPage(this);
                break;
            case R.id.item_guide: //使用指南
                QuestionGuideActivity.openGuidePage(this);
                break;
            case R.id.item_agreement:
                WebActivity.open(activity,"file:///android_asset/htm/user_agreement.html",null);
                enterFromTop();
                break;
            case R.id.item_pri_agreement:
                WebActivity.open(activity,"file:///android_asset/htm/privacy_agreement.html",null);
                enterFromTop();
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (1 == id) {//提示退出
            // Logout stops push, clears the stored push id and ends the user session, then starts
            // HomeActivity.
            return new ConfirmDialog(activity, R.string.dialog_logoff_text) {
                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    // 清空用户数据
                    // 停止推送
                    PushManager2.getInstance().stop(App.appContext);
                    PushManager2.clearPushId(true);
                    UserSession.logout();
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing task, so Back cannot
                    // return to this screen after logout.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SettingsActivity.this.startActivity(intent);
                    SettingsActivity.this.overridePendingTransition(R.anim.fade_left_in, R.anim.fade_right_out);
                }
            };
        }else if (2 == id) {//提示设置密码
            return new TipDialog(activity,getString(R.string.dialog_nopassword_text),getString(R.string.dialog_gosetting_text),null){
                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    Intent intent=new Intent(activity,PasswordSettingActivity.class);
                    // The request code 101 must match the check in onActivityResult for the logout
                    // dialog to appear after the password is set.
                    startActivityForResult(intent,101);
                    enterFromRight();
                }
            };
        }
        // Any other dialog id is left to the superclass.
        return super.onCreateDialog(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingPassword(SignalEvent event){
        updatePasswordItemTitle();
        ToastManager.showRes(R.string.toast_password_setting_success);
    }

}
