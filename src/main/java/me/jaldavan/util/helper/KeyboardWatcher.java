/*
 * Watches the secure setting for the default input method with a content observer whose callbacks
 * run on the main looper. Each change is compared with the value remembered from the last read; a
 * different value is logged, and the remembered value is updated. The started flag makes repeated
 * start or stop calls do nothing, so the observer is registered at most once. stop must be called
 * to remove the registration.
 */
package me.jaldavan.util.helper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import me.jaldavan.util.Logger;

/**
 * Watches, between start and stop, which input method the user has chosen, so a screen can tell
 * when the keyboard was switched.
 */
public class KeyboardWatcher {

    private final Context context;
    private String inputMethod;
    private boolean started;

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            String current = readInputMethod();
            // A null read is remembered but not logged.
            if (current != null && !current.equals(inputMethod)) {
                Logger.log("input method changed: %s", current);
            }
            inputMethod = current;
        }
    };

    public KeyboardWatcher(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private String readInputMethod() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // Reads the current value before registering, so the first change is compared with the
        // state at start.
        inputMethod = readInputMethod();
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, observer);
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
