/*
 * The handler HandlerFactory returns for the SMS channel. Both overrides have empty bodies, so
 * share sends nothing and never calls the listener, and activity results are ignored.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;

public class SmsHandler extends ShareHandler {

    public SmsHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void share(@NonNull ShareRequest share, @NonNull ShareListener listener) {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

    }

}
