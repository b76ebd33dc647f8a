/*
 * Binds and unbinds this device's push id with the server through static, fire-and-forget calls.
 * Each method builds an ApiTask on App.appContext with loading disabled and starts it at once, so
 * callers get no task or result back. A failed bind clears the stored push id, while unbind
 * ignores the server's reply.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import me.jaldavan.App;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.util.Utils;

@SuppressLint("StaticFieldLeak")
public class DeviceApi {

    /**
     * 绑定设备
     */
    public static void bindDevice(final int pushChannel, @NonNull final String pushId) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        new ApiTask(App.appContext, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                // The device id, push channel and push id are sent together, so the server can tie
                // this device to its push registration.
                pairs.add(new NameValuePair("deviceId", Utils.getDeviceId(App.appContext)));
                pairs.add(new NameValuePair("pushChannel", pushChannel + ""));
                pairs.add(new NameValuePair("pushId", pushId));

                HttpResult httpResult = newRequester(App.appContext).post(BaseApi.buildUrl("passport/bindDevice.json"), pairs);
                BaseApi.applyResponse(result, httpResult);
                // The bind outcome is judged from httpResult directly, not from result. On failure
                // the stored push id is cleared through clearPushId(false).
                if (!httpResult.isSuccess()) {
                    PushManager2.clearPushId(false);
                }
                return result;
            }
        }.start();
    }

    /**
     * 解绑
     */
    public static void unbindDevice(final String token) {
        // Unbinding is flagged as not needing login, and the token is passed in explicitly.
        RequestOptions options = RequestOptions.create()
                .setShowLoading(false)
                .setNeedLogin(false);
        new ApiTask(App.appContext, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("deviceId", Utils.getDeviceId(App.appContext)));
                pairs.add(new NameValuePair("token", token));
                // The HttpResult is discarded and applyResponse is never called, so result stays
                // as the task created it.
                newRequester(App.appContext).post(BaseApi.buildUrl("passport/unbindDevice.json"), pairs);

                return result;
            }
        }.start();
    }
}
