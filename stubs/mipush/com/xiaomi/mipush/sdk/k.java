package com.xiaomi.mipush.sdk;

/**
 * Stands in for the Xiaomi push SDK's push message under the obfuscated name the app imports
 * (com.xiaomi.mipush.sdk.k); no registry serves the SDK. c() is the message content.
 */
public class k {

    private final String content;

    public k(String content) {
        this.content = content;
    }

    public String c() {
        return content;
    }

    @Override
    public String toString() {
        return "content={" + content + "}";
    }
}
