package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo SDK's BaseMediaObject (com.sina.weibo.sdk.api), which no registry
 * serves: the content of a message.
 */
public abstract class BaseMediaObject {

    public abstract boolean checkArgs();
}
