/*
 * Static helpers that show or hide the soft keyboard for a view through the platform input method
 * service.
 */
package me.jaldavan.util.helper;

import android.content.Context;
import android.view.View;

public class InputMethodManager {

    private static android.view.inputmethod.InputMethodManager manager = null;

    /**
     * Looks up the service from the first context passed and caches it in a static field;
     * synchronized so concurrent first calls store it only once.
     */
    private static synchronized void init(Context context) {
        if (manager == null) {
            manager = (android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    public static void showSoftInput(Context context, View view) {
        init(context);
        manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Context context, View view) {
        init(context);
        manager.hideSoftInputFromWindow(view.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
