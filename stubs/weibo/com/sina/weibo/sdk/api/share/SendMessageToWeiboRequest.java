package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Stands in for the Weibo SDK's SendMessageToWeiboRequest (com.sina.weibo.sdk.api.share), which
 * no registry serves: a share for old Weibo clients.
 */
public class SendMessageToWeiboRequest extends BaseRequest {

    public WeiboMessage message;
}
