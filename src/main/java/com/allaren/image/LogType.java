package com.allaren.image;

import android.util.Log;

/**
 * Log categories of the library, each of which can be switched off.
 */
public enum LogType {
    BASE, REQUEST, LARGE, TIME, CACHE;

    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void log(String message) {
        if (enabled) {
            Log.d("ImageEngine", name() + ": " + message);
        }
    }
}
