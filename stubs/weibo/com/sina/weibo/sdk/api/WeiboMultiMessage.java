package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api), which no registry
 * serves: a message with text and an image, either of which may be left out.
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;

    public boolean checkArgs() {
        if (textObject != null && !textObject.checkArgs()) {
            return false;
        }
        if (imageObject != null && !imageObject.checkArgs()) {
            return false;
        }
        return textObject != null || imageObject != null;
    }
}
