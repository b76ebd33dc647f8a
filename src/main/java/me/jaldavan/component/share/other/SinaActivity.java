/*
 * Receives the outcome of a Sina Weibo share and reports it to a ShareListener kept in a static
 * field. Callers register the listener with setCallback before this screen opens. onCreate and
 * onNewIntent pass the incoming intent to shareApi with this activity as the handler. a(...) then
 * turns the response code into a success, cancel or failure call and closes the screen. Only one
 * listener exists at a time, shared by every instance, and it is cleared when any instance is
 * destroyed.
 */
package me.jaldavan.component.share.other;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.sina.weibo.sdk.api.a.c;
import com.sina.weibo.sdk.api.a.e;
import com.sina.weibo.sdk.api.a.f;
import com.sina.weibo.sdk.api.a.m;

import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareListener;
import me.jaldavan.util.analytics.EventTracker;

public class SinaActivity extends FragmentActivity implements e.a {

    /**
     * Static so the listener outlives the screen that launched the share; it stays set until
     * clearCallback, onDestroy or a new setCallback replaces it.
     */
    static ShareListener pendingCallback;

    public static void setCallback(ShareListener listener) {
        pendingCallback = listener;
    }

    /**
     * Clears only when the stored listener is the same object, so a caller removing its own
     * listener never drops one registered later by someone else.
     */
    public static void clearCallback(ShareListener listener) {
        if (pendingCallback == listener) {
            pendingCallback = null;
        }
    }

    private f shareApi;

    /**
     * Code 0 reports success and records a SHARE_SUCCESS event even with no listener, 1 reports a
     * cancel, and 2 reports a failure whose Throwable message is the response's c text; other
     * codes and a null response report nothing.
     */
    @Override
    public void a(c baseRequest) {
        if (baseRequest != null) {
            switch (baseRequest.b) {
                case 0:
                    if (pendingCallback != null) {
                        pendingCallback.onSuccess(ShareChannel.SINA);
                    }

                    EventTracker.trackEvent(EventTracker.AnalyticsEvent.SHARE_SUCCESS);
                    break;
                case 1:
                    if (pendingCallback != null) {
                        pendingCallback.onCancel(ShareChannel.SINA);
                    }
                    break;
                case 2:
                    if (pendingCallback != null) {
                        pendingCallback.onFailure(ShareChannel.SINA, new Throwable(baseRequest.c));
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs for every response, including null and unknown codes, so the screen never stays
        // open after a result arrives.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shareApi must exist before onNewIntent runs, because that method uses it without a null
        // check.
        shareApi = m.a(this, "YOUR_WEIBO_APP_KEY");
        shareApi.d();
        shareApi.a(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears unconditionally, unlike clearCallback, so a listener set for a later share is
        // also dropped if this instance is destroyed after that registration.
        pendingCallback = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one, not the one the
        // activity was first created with.
        setIntent(intent);
        shareApi.a(intent, this);
    }
}
