package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stands in for the Weibo SDK's AuthInfo (com.sina.weibo.sdk.auth), which no registry serves: the
 * app's key, redirect address and scope for signing in. Nothing signs in here, so it keeps none.
 */
public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
