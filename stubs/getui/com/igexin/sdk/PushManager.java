package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

/**
 * Stands in for the GeTui SDK's PushManager (com.igexin.sdk), which no registry serves. There is
 * no GeTui server here: once the SDK is initialized and the app's GTIntentService subclass is
 * registered, it hands that class a client id through onReceiveClientId on the main thread, as
 * the SDK does after it connects (once per start; stopService ends the start). The id is made
 * once per install and kept in the app's preferences; getClientid gives it while the SDK runs.
 * A message arrives only when {@link #deliverMessage} hands it over, as the GeTui server would
 * (the host's phone does so with what the server stand-in pushes to this id).
 */
public class PushManager {

    private static final String PREFS = "getui_stand_in";
    private static final String KEY_CLIENT_ID = "cid";
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private boolean initialized;
    private boolean delivered;
    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
        deliverClientId();
    }

    public synchronized void registerPushIntentService(Context context,
                                                       Class<? extends GTIntentService> serviceClass) {
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        intentService = serviceClass;
        deliverClientId();
    }

    public synchronized void stopService(Context context) {
        initialized = false;
        delivered = false;
    }

    /**
     * The client id of this device, as the SDK has it once initialized (the id it handed the
     * intent service); null while the SDK is stopped.
     */
    public synchronized String getClientid(Context context) {
        if (!initialized) {
            return null;
        }
        return clientId(this.context != null ? this.context : context);
    }

    /**
     * Reports a message receipt to the GeTui server; there is none here, so it only says the
     * receipt was taken.
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return true;
    }

    /**
     * Stands in for the GeTui server delivering a pass-through message to this device: while the
     * SDK is started, the registered intent service gets it through onReceiveMessageData on the
     * main thread. Returns false when the SDK is stopped, so nothing arrives.
     */
    public synchronized boolean deliverMessage(final String taskId, final String messageId, final byte[] payload) {
        if (!initialized || intentService == null) {
            return false;
        }
        final Context appContext = context;
        final Class<? extends GTIntentService> serviceClass = intentService;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    serviceClass.newInstance().onReceiveMessageData(appContext,
                            new GTTransmitMessage(taskId, messageId, payload));
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
                }
            }
        });
        return true;
    }

    private void deliverClientId() {
        if (!initialized || intentService == null || delivered) {
            return;
        }
        delivered = true;
        final Context appContext = context;
        final Class<? extends GTIntentService> serviceClass = intentService;
        final String clientId = clientId(appContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    serviceClass.newInstance().onReceiveClientId(appContext, clientId);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
                }
            }
        });
    }

    private static String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cid = prefs.getString(KEY_CLIENT_ID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, cid).apply();
        }
        return cid;
    }
}
