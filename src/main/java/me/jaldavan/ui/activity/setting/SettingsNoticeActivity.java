/*
 * Notification settings screen with four toggles: community comments, system, heart and chat
 * notifications. Each handler stores its flag in SettingsManager and, only for user clicks,
 * uploads the whole client config. A failed upload flips the toggle that triggered it back. The
 * single task field means a newer upload cancels one still running.
 */
package me.jaldavan.ui.activity.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;

import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.view.setting.SettingToggleItem;

/***
 * 消息通知
 */
public class SettingsNoticeActivity extends BaseActivity {

    /**
     * The running config upload, or null. Every toggle shares it, so a change on one toggle
     * cancels an upload started by another.
     */
    private ApiTask dialog;

    private void showConfirmDialog(SettingToggleItem item) {
        if (dialog != null && dialog.isRunning()){
            dialog.cancelTask();
        }
        dialog = new AppApi(this).updateClientConfig(SettingsManager.getConfig(), true)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isUnexpected) {
                        // The rollback inverts the item's current checked state rather than
                        // reading a saved value, and it passes true as the second argument, where
                        // initData passes false.
                        super.onFailure(result, isUnexpected);
                        /**还原变更操作**/
                        item.setChecked(!item.isChecked(),true);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        removeRequest(dialog);
                        dialog = null;
                    }
                });
        addRequest(dialog);
    }

    /***
     * 聊天消息提醒开关
     */
    private void onChatNoticeChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick) {
        SettingsManager.setChatNotify(isChecked);
        // Changes not made by a user click only update the stored flag; no upload starts. The
        // other three handlers follow the same rule.
        if (isUserClick) showConfirmDialog(item);
    }

    /***
     * 心动消息提醒开关设置
     */
    private void onHeartNoticeChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick) {
        SettingsManager.setHeartNotify(isChecked);
        if (isUserClick) showConfirmDialog(item);
    }

    /***
     * 系统提示消息提醒开关
     */
    private void onSystemNoticeChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick) {
        SettingsManager.setSystemNotify(isChecked);
        if (isUserClick) showConfirmDialog(item);
    }

    /***
     * 社区评论的提醒开关
     */
    private void onCommentNoticeChanged(SettingToggleItem item, boolean isChecked, boolean isUserClick) {
        SettingsManager.setCommunityNotify(isChecked);
        if (isUserClick) showConfirmDialog(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings_notice;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        /**评论信息提醒**/
        SettingToggleItem toggleItem = findView(R.id.item_comment_notice);
        // Each toggle gets its stored value before its listener is attached, so the first state
        // set here triggers no handler.
        toggleItem.setChecked(SettingsManager.isCommunityNotify(), false);
        toggleItem.setOnToggleChanged((item, isChecked, isUserClick) -> onCommentNoticeChanged(item, isChecked, isUserClick));
        /**系统消息提醒**/
        toggleItem = findView(R.id.item_system_notice);
        toggleItem.setChecked(SettingsManager.isSystemNotify(), false);
        toggleItem.setOnToggleChanged((item, isChecked, isUserClick) -> onSystemNoticeChanged(item, isChecked, isUserClick));
        /**心动消息提醒**/
        toggleItem = findView(R.id.item_heart_notice);
        toggleItem.setChecked(SettingsManager.isHeartNotify(), false);
        toggleItem.setOnToggleChanged((item, isChecked, isUserClick) -> onHeartNoticeChanged(item, isChecked, isUserClick));
        /**聊天消息提醒**/
        toggleItem = findView(R.id.item_chat_notice);
        toggleItem.setChecked(SettingsManager.isChatNotify(), false);
        toggleItem.setOnToggleChanged((item, isChecked, isUserClick) -> onChatNoticeChanged(item, isChecked, isUserClick));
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

}
