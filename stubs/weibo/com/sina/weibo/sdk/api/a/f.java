package com.sina.weibo.sdk.api.a;

import android.content.Intent;

/**
 * Stands in for the Weibo SDK's share API under the obfuscated name the app imports
 * (com.sina.weibo.sdk.api.a.f); no registry serves the SDK. d() registers the app, a(intent,
 * handler) hands the response an intent carries to the handler.
 */
public interface f {

    boolean d();

    boolean a(Intent intent, e.a handler);
}
