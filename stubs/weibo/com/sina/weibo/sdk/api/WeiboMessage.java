package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo SDK's WeiboMessage (com.sina.weibo.sdk.api), which no registry serves:
 * a message with one content object.
 */
public class WeiboMessage {

    public BaseMediaObject mediaObject;

    public boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs();
    }
}
