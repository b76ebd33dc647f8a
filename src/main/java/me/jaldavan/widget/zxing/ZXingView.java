package me.jaldavan.widget.zxing;

import android.content.Context;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The QR scanner view of the scan page: the scanner library's camera view
 * (setResultHandler, setAutoFocus, setFlash, startCamera and stopCamera) under the app's own
 * name, so layouts can place it.
 */
public class ZXingView extends ZXingScannerView {

    public ZXingView(Context context) {
        super(context);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
