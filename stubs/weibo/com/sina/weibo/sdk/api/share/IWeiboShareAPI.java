package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stands in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk.api.share), which no registry
 * serves: the app's link to the Weibo client, made by WeiboShareSDK.
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    /**
     * @return the API level of the installed client, or -1 when there is none
     */
    int getWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, BaseRequest request);

    /**
     * Shares through the web page when the client is missing, signing in first if needed.
     */
    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                        WeiboAuthListener authListener);
}
