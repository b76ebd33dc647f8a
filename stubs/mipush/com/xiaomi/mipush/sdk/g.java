package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stands in for the Xiaomi push SDK's client under the obfuscated name the app imports
 * (com.xiaomi.mipush.sdk.g); no registry serves the SDK. There is no Xiaomi server here:
 * a(context, appId, appKey) registers at once and, on the main thread, broadcasts the "register"
 * command result with a register id to the app's receiver (its o subclass, declared for
 * o.ACTION_RECEIVE_MESSAGE). The id is made once per install and kept in the app's preferences;
 * g(context) unregisters. No message ever arrives.
 */
public final class g {

    static final String COMMAND_REGISTER = "register";
    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_REG_ID = "regId";

    private g() {
    }

    public static void a(Context context, String appId, String appKey) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String regId = registerId(appContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(o.ACTION_RECEIVE_MESSAGE);
                intent.setPackage(appContext.getPackageName());
                intent.putExtra(o.EXTRA_COMMAND, COMMAND_REGISTER);
                intent.putExtra(o.EXTRA_ARGUMENTS, new String[]{regId});
                intent.putExtra(o.EXTRA_RESULT_CODE, 0L);
                intent.putExtra(o.EXTRA_REASON, "");
                appContext.sendBroadcast(intent);
            }
        });
    }

    public static void g(Context context) {
        // Nothing is registered with a server here, so there is nothing to undo.
    }

    private static String registerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REG_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REG_ID, id).apply();
        }
        return id;
    }
}
