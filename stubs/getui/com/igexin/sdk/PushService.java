package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for the GeTui SDK's PushService (com.igexin.sdk), which no registry serves: the push
 * service the app names to PushManager.initialize. The stand-in keeps no connection, so it does
 * nothing.
 */
public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
