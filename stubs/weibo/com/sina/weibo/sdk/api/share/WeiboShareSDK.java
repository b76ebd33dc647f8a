package com.sina.weibo.sdk.api.share;

import android.content.Context;

/**
 * Stands in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share), which no registry
 * serves: makes the share API (see WeiboShareAPIImpl for what it answers here).
 */
public final class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPIImpl(context);
    }
}
