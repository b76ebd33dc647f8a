package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stands in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi), which no registry serves:
 * the app's link to the WeChat client, made by WXAPIFactory.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /**
     * @return whether the request reached the WeChat client
     */
    boolean sendReq(BaseReq req);

    /**
     * @return whether the intent carried an answer from WeChat, which then went to the handler
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
