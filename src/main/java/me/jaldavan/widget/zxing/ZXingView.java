package me.jaldavan.widget.zxing;

import android.content.Context;
import android.util.AttributeSet;

import me.a.a.b.a;

/**
 * The QR scanner view of the scan page: the scanner library's camera view
 * (setResultHandler, setAutoFocus, setFlash, a() to stop and b() to start scanning) under the
 * app's own name, so layouts can place it.
 */
public class ZXingView extends a {

    public ZXingView(Context context) {
        super(context);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
