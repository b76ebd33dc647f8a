package com.duanqu.qupai.upload;

import android.content.Context;

/**
 * Stands in for the Qupai SDK's licence and upload manager: one per process, it holds the
 * licence listener and the licence state the recorder checks. The licence server's stand-in
 * (h) always refuses, so the state stays unlicensed.
 */
public final class a {

    private static final a INSTANCE = new a();

    /**
     * Set by the app through reflection.
     */
    private Context context;

    private j _AuthListener;

    private boolean _Authorized;

    private a() {
    }

    public static a getInstance() {
        return INSTANCE;
    }

    public synchronized void setQupaiAuthListener(j listener) {
        _AuthListener = listener;
    }

    /**
     * True only after the licence server granted the licence.
     */
    public synchronized boolean isAuthorized() {
        return _Authorized;
    }

    /**
     * Records the refusal and tells the listener, on the caller's thread.
     */
    void onAuthRefused(int errorCode, String message) {
        j listener;
        synchronized (this) {
            _Authorized = false;
            listener = _AuthListener;
        }
        if (listener != null) {
            listener.onAuthError(errorCode, message);
        }
    }
}
