package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stands in for the Xiaomi push SDK's message receiver under the obfuscated name the app imports
 * (com.xiaomi.mipush.sdk.o); no registry serves the SDK. The app subclasses it and declares it in
 * the manifest for the RECEIVE_MESSAGE action. A command result (the only thing the stand-in's
 * g sends) goes to a(Context, j) when it is a registration and then to b(Context, j); the
 * message callbacks a/b/c(Context, k) are for pass-through, clicked and arrived messages.
 */
public abstract class o extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_ARGUMENTS = "arguments";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_REASON = "reason";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command == null) {
            return;
        }
        String[] args = intent.getStringArrayExtra(EXTRA_ARGUMENTS);
        j message = new j(command,
                args == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(args)),
                intent.getLongExtra(EXTRA_RESULT_CODE, -1L), intent.getStringExtra(EXTRA_REASON));
        if (g.COMMAND_REGISTER.equals(command)) {
            a(context, message);
        }
        b(context, message);
    }

    /** The result of a registration. */
    public void a(Context context, j message) {
    }

    /** The result of any command. */
    public void b(Context context, j message) {
    }

    /** A pass-through message. */
    public void a(Context context, k message) {
    }

    /** A notification the user tapped. */
    public void b(Context context, k message) {
    }

    /** A notification that arrived. */
    public void c(Context context, k message) {
    }
}
