package me.a.a.b;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Stands in for the camera QR scanner view under the obfuscated names the app imports
 * (me.a.a.b.a and its result handler a.a_2); no registry serves it under these names. There is no
 * camera here: b() (start the camera) and a() (stop it) change nothing on screen, no code is
 * ever found, so the result handler is never called.
 */
public class a extends FrameLayout {

    /** Receives a decoded code. */
    public interface a_2 {
        void a(Result result);
    }

    private a_2 resultHandler;
    private boolean autoFocus;
    private boolean flash;
    private boolean previewing;

    public a(Context context) {
        super(context);
    }

    public a(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(a_2 handler) {
        resultHandler = handler;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /** Stops the camera preview. */
    public void a() {
        previewing = false;
    }

    /** Starts the camera preview. */
    public void b() {
        previewing = true;
    }
}
