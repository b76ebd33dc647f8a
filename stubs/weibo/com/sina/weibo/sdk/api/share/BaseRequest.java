package com.sina.weibo.sdk.api.share;

/**
 * Stands in for the Weibo SDK's BaseRequest (com.sina.weibo.sdk.api.share), which no registry
 * serves: the common part of a request.
 */
public abstract class BaseRequest {

    public String transaction;
}
