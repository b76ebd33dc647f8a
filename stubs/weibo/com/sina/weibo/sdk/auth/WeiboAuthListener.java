package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stands in for the Weibo SDK's WeiboAuthListener (com.sina.weibo.sdk.auth), which no registry
 * serves: hears how a sign-in ended.
 */
public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
