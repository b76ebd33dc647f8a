package com.duanqu.qupai.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> mReference;

    public WeakHandler(Looper l, T t) {
        super(l);
        mReference = new WeakReference<T>(t);
    }

    protected abstract void handleMessage(T t, Message m);

    @Override
    public void handleMessage(Message m) {
        // Once the target has been collected, messages are silently dropped, so the handler does
        // not keep it alive.
        T t = mReference.get();
        if (t == null) return;
        // The target is read once, so the reference checked is the one passed on.
        handleMessage(t, m);
    }
}
