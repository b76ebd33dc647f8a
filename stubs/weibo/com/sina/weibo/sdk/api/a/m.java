package com.sina.weibo.sdk.api.a;

import android.content.Context;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * Stands in for the Weibo SDK's factory under the obfuscated name the app imports
 * (com.sina.weibo.sdk.api.a.m); no registry serves the SDK. It makes the same API as
 * WeiboShareSDK.
 */
public final class m {

    private m() {
    }

    public static f a(Context context, String appKey) {
        return (f) WeiboShareSDK.createWeiboAPI(context, appKey);
    }
}
