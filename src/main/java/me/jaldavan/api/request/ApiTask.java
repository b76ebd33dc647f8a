/*
 * Runs one API call as an AsyncTask on a shared, unbounded thread pool. start executes it,
 * onPreExecute schedules the delayed loading dialog and calls onStart, doInBackground calls
 * runRequest (which checks login, adds the common parameters and calls the subclass's request),
 * and onPostExecute passes the ApiResult to handleResult. handleResult turns codes 20006 and 20007
 * into a forced re-login and 21103/21104 into a ban dialog before the listener gets onSuccess or
 * onFailure. Requesters made through newRequester are kept so that cancelling the task can stop
 * them.
 */
package me.jaldavan.api.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.http.ApiRequester;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.LoginActivity;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.dialog.BannedDialog;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 主任务基类，每个在线任务应继承此类，重写request方法
 *
 * @see #request(ArrayList)
 */
public abstract class ApiTask extends AsyncTask {
    /**
     * 线程池
     */
    protected static Executor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    /**
     * There is one result per task. request fills and returns it, and runRequest returns the same
     * object after an exception.
     */
    protected ApiResult result = new ApiResult();
    protected RequestOptions options;
    protected Context context;
    protected TaskListener listener;
    /**
     * Every requester made through newRequester is recorded here so onCancelled can cancel
     * it.
     */
    ArrayList<ApiRequester> requesters = new ArrayList<>();

    public ApiTask(Context context) {
        this(context, null);
    }

    /**
     * A null options becomes the defaults, which require login and show loading.
     */
    public ApiTask(Context context, RequestOptions options) {
        this.context = context;
        if (options != null) {
            this.options = options;
        } else {
            this.options = RequestOptions.create();
        }
        // Loading needs an Activity. With any other Context the flag is turned off here and the
        // mismatch is reported.
        if (!(this.context instanceof Activity) && this.options.isShowLoading()) {
            ErrorLogger.reportMessage("要显示loading，context必须是Activity");
            this.options.setShowLoading(false);
        }
    }

    /**
     * Scheduled in the background from onCancelled; i is the position in requesters at the time it
     * was scheduled.
     */
    private void cancelRequest(int i) {
        requesters.get(i).cancel();
    }

    /**
     * Push and session state are cleared first, so the user is logged out even when no screen
     * change follows.
     */
    private void reLogin() {
        PushManager2.getInstance().stop(App.appContext);
        PushManager2.clearPushId(false);
        UserSession.logout();
        // With no Activity on the stack it only reports this and returns, without opening the
        // register screen.
        if (AppManager.getInstance().getActivityStack().empty()) {
            ErrorLogger.reportException(new IllegalStateException("没有Activity，不主动跳转到登录页面"));
            return;
        }
        BaseActivity act = AppManager.getInstance().getCurrentActivity();
        // No redirect is made when the current screen is already the register or login screen.
        if (act instanceof RegActivity || act instanceof LoginActivity) {
            Logger.info("toReLogin:%s", "已经在登录界面,不进行跳转了");
            return;
        }
        Intent i = new Intent(context, RegActivity.class);
        i.putExtra("clearTop", true);
        // NEW_TASK together with CLEAR_TASK starts the register screen in a fresh task and clears
        // the existing activities.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        // After leaving the screen, the task switches to the application context and turns loading
        // off, so later hide calls do not touch that Activity.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).enterFromTop();
            //重置任务Context
            context = App.appContext;
            options.setShowLoading(false);
        }
    }

    private void notifyFinish() {
        if (listener != null) {
            listener.onFinish(this);
        }
    }

    /**
     * 延迟显示Loading动画，如超出这个时间任务还未完成，则显示Loading
     */
    private void showLoadingDelayed() {
        // The dialog appears only if the task is still RUNNING and the Activity is alive when this
        // delayed call fires, so a task that finishes within the cache time never shows it.
        if (context != null && context instanceof BaseActivity && !((BaseActivity) context).isDestroyed() && this.getStatus() == Status.RUNNING) {
            ((BaseActivity) context).showLoadingDialog(options.isShowProgress());
        }
    }

    /**
     * 继承这个方法，将请求逻辑写在这个方法里
     */
    protected abstract ApiResult request(ArrayList<NameValuePair> p);

    /**
     * The params are not used; subclasses get their input only through p.
     */
    protected final ApiResult runRequest(Object... params) {
        // With needLogin set and no session, request is never called and the result carries 20006,
        // which handleResult turns into a re-login.
        if (options.isNeedLogin()) {
            if (!UserSession.isLoggedIn()) {
                result.setCode(20006);
                result.setMessage(App.appContext.getString(R.string.toast_not_login));
                return result;
            }
        }
        ArrayList<NameValuePair> p = new ArrayList<>();
        String token = UserSession.getToken();
        // A logged-in user sends accessToken as the source key followed by the token; otherwise
        // only the source key is sent, under "source".
        if (StringUtils.isNotEmpty(token)) {
            p.add(new NameValuePair("accessToken", "YOUR_APP_SOURCE_KEY" + token));
        } else {
            p.add(new NameValuePair("source", "YOUR_APP_SOURCE_KEY"));
        }
        p.add(new NameValuePair("version", DensityUtils.getVersionName(App.appContext)));
        try {
            return request(p);
        } catch (Throwable e) {
            result.setMessage(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the shared pool instead of AsyncTask's serial default, so tasks run in parallel. A
     * second call throws IllegalStateException, because an AsyncTask runs only once.
     */
    public ApiTask start() {
        executeOnExecutor(executor);
        return this;
    }

    /**
     * The listener is set before start so that onPreExecute can call its onStart.
     */
    public ApiTask startWithListener(TaskListener listener2) {
        this.listener = listener2;
        return start();
    }

    /**
     * Only requesters made here are cancelled by onCancelled.
     */
    protected ApiRequester newRequester(Context context) {
        ApiRequester apiRequester = new ApiRequester(context);
        requesters.add(apiRequester);
        return apiRequester;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest(params);
    }

    /**
     * Runs on the main thread with the value that doInBackground returned.
     */
    final protected void handleResult(ApiResult ret) {
        super.onPostExecute(ret);
        if (options.isShowLoading() && context instanceof BaseActivity) {
            ((BaseActivity) context).hideLoading();
        }
        // Each special failure returns early. 20006 and 20007 skip the listener completely,
        // including onFinish. The ban branch calls onFailure with false, so DefaultTaskListener
        // shows no toast, and it also skips onFinish.
        if (!ret.isSuccess()) {
            if (ret.getCode() == 20006) {
                ToastManager.showErrorResDelayed(R.string.toast_not_login, 500L);
                reLogin();
                return;
            }
            if (ret.getCode() == 20007) {
                ToastManager.showErrorResDelayed(R.string.toast_login_invalid, 500L);
                reLogin();
                return;
            }
            if (ret.getCode() == 21103 || ret.getCode() == 21104) {
                BannedDialog.showBanned(context, ret.getCode() == 21104, ret.getString("reason"));
                if (listener != null) {
                    listener.onFailure(ret, false);
                }
                return;
            }
        }
        if (listener != null) {
            if (ret.isSuccess()) {
                listener.onSuccess(ret);
            } else {
                // Passing isShowLoading lets DefaultTaskListener toast the message only for tasks
                // that showed a loading dialog.
                listener.onFailure(ret, options.isShowLoading());
            }
        }
        // onFinish is reached here only for ordinary success or failure.
        notifyFinish();
    }

    @Override
    protected void onPostExecute(Object ret) {
        handleResult((ApiResult) ret);
    }

    @Override
    protected void onPreExecute() {
        if (options.isShowLoading() && context instanceof BaseActivity) {
            // showLoadingDelayed is scheduled getCacheTime() milliseconds later; the default is 0.
            ThreadUtils.runOnMainThread(() -> showLoadingDelayed(), options.getCacheTime());
        }
        if (listener != null) {
            listener.onStart();
        }
        super.onPreExecute();
    }

    final protected void handleProgress(Integer... values) {
        if (listener != null && values != null && values.length > 0) {
            listener.onProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The cast expects progress to be published as Integer values.
        handleProgress((Integer[]) values);
    }

    /**
     * cancel(true) may interrupt the worker. onCancel fires at once, while onCancelled, and
     * through it onCancelled2, follows later on the main thread.
     */
    public void cancelTask() {
        cancel(true);
        if (listener != null) {
            listener.onCancel();
        }
        // Switching to the application context and turning loading off stops later callbacks from
        // showing or hiding the dialog on this Activity.
        if (context instanceof Activity) {
            if (options.isShowLoading() && context instanceof BaseActivity) {
                ((BaseActivity) context).hideLoading();
            }
            context = App.appContext;
            options.setShowLoading(false);
        }
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected void onCancelled() {
        for (int i = 0; i < requesters.size(); i++) {
            // finalI holds the current i because the lambda needs an effectively final value; each
            // cancel runs off the main thread.
            int finalI = i;
            ThreadUtils.runInBackground(() -> cancelRequest(finalI));
        }
        // onFinish is called for cancelled tasks as well, after onCancelled2.
        if (listener != null) {
            listener.onCancelled2();
            notifyFinish();
        }
        if (options.isShowLoading() && context instanceof BaseActivity) {
            ((BaseActivity) context).hideLoading();
        }
        super.onCancelled();
    }

    /**
     * 任务监听器，用于监听任务回调
     *
     */
    public interface TaskListener {
        void onStart();

        void onProgress(int progress);

        void onSuccess(ApiResult data);

        /**
         * 任务失败时调用
         */
        void onFailure(ApiResult data, boolean showLoading);

        /**
         * 任务结束时调用
         */
        void onFinish(ApiTask task);

        /**
         * 任务取消时调用
         */
        void onCancelled2();

        /**
         * 在 {@link #cancelTask()} 中调用
         */
        void onCancel();
    }

}
