package com.sina.weibo.sdk.api.a;

/**
 * Stands in for the Weibo SDK's response handler under the obfuscated names the app imports
 * (com.sina.weibo.sdk.api.a.e and e.a); no registry serves the SDK.
 */
public interface e {

    /** Receives a share response. */
    interface a {
        void a(c response);
    }
}
