package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Stands in for the Weibo SDK's SendMultiMessageToWeiboRequest (com.sina.weibo.sdk.api.share),
 * which no registry serves: a share of text and an image.
 */
public class SendMultiMessageToWeiboRequest extends BaseRequest {

    public WeiboMultiMessage multiMessage;
}
