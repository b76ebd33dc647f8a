/*
 * A task listener whose callbacks all do nothing except onFailure, which shows the failure message
 * as an error toast. Subclasses override only the callbacks they need.
 */
package me.jaldavan.api.request;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 默认任务监听器，只监听失败情况
 *
 */
@SuppressLint("StaticFieldLeak")
public class DefaultTaskListener implements ApiTask.TaskListener {

    private static void showToast(String msg) {
        ToastManager.showError(msg);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(ApiResult data) {

    }

    @Override
    public void onFailure(ApiResult data, boolean showLoading) {
        // A toast appears only when the task had loading on, a result exists and it carries a
        // non-empty message; it is posted 50 ms later on the main thread.
        if (!showLoading) return;
        if (data == null) return;
        String msg = data.getMessage();
        if (TextUtils.isEmpty(msg)) return;
        ThreadUtils.runOnMainThread(() -> showToast(msg), 50L);
    }

    @Override
    public void onFinish(ApiTask task) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onCancelled2() {

    }

    @Override
    public void onCancel() {

    }

}
