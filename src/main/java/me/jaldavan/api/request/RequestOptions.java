/*
 * Mutable settings for one ApiTask, built with create and chained setters. By default login is
 * required, the loading dialog and progress are shown, and the delay is 0 ms. ApiTask itself turns
 * showLoading off when there is no Activity, after a re-login or on cancel, so an instance shared
 * between tasks carries that change to all of them.
 */
package me.jaldavan.api.request;

public class RequestOptions {
    private boolean needLogin = true;
    private boolean showLoading = true;
    private boolean showProgress = true;
    private boolean skipCache = false;
    private boolean cancelable = true;
    /**
     * Delay in milliseconds before the loading dialog appears; ApiTask uses it to schedule
     * showLoadingDelayed.
     */
    private long cacheTime = 0;

    /**
     * Creates a new instance of Options with the default values.
     */
    public RequestOptions(){
        this.needLogin = true;
        this.showLoading = true;
    }

    /**
     * 生成默认Options对象
     */
    public static RequestOptions create() {
        return new RequestOptions();
    }

    /**
     * 设置缓存时间，当任务超出这个时间后才开始展示Loading框
     * @param ms 毫秒
     */
    public RequestOptions setCacheTime(long ms) {
        cacheTime = ms;
        return this;
    }

    /**
     * 设置是否显示进度条
     */
    public RequestOptions setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    /**
     * 设置是否需要登录
     */
    public RequestOptions setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
        return this;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    /**
     * 设置是否显示Loading转圈框
     */
    public RequestOptions setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    /**
     * 设置加载框能否被用户取消
     */
    public RequestOptions setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

}
