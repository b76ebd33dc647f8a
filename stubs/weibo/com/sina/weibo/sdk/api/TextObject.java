package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api), which no registry serves:
 * text content.
 */
public class TextObject extends BaseMediaObject {

    public String text;

    @Override
    public boolean checkArgs() {
        return text != null && text.length() > 0;
    }
}
