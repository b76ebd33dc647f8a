package com.sina.weibo.sdk.exception;

/**
 * Stands in for the Weibo SDK's WeiboException (com.sina.weibo.sdk.exception), which no registry
 * serves.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
