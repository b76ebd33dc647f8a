package com.sina.weibo.sdk.api.a;

/**
 * Stands in for the Weibo SDK's share response under the obfuscated name the app imports
 * (com.sina.weibo.sdk.api.a.c); no registry serves the SDK. b is the result code (0 done,
 * 1 cancelled, 2 failed) and c the error text.
 */
public class c {

    public int b;
    public String c;
}
