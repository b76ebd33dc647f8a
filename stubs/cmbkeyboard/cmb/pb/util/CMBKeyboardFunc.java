package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stands in for the CMB bank keyboard's CMBKeyboardFunc (cmb.pb.util), which no registry serves:
 * it would open the bank's secure keyboard for a page address that asks for it. The keyboard is
 * not here, so it handles no address.
 */
public class CMBKeyboardFunc {

    public CMBKeyboardFunc(Activity activity) {
    }

    /**
     * @return whether the address was a keyboard call that this handled
     */
    public boolean HandleUrlCall(WebView webView, String url) {
        return false;
    }
}
