package com.duanqu.qupai.jni;

import android.content.Context;

/**
 * Stands in for the Qupai SDK's JNI glue, which hands the application context to the native
 * engine. There is no native engine here, so it only keeps the application context.
 */
public final class ApplicationGlue {

    private static Context sContext;

    private ApplicationGlue() {
    }

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
