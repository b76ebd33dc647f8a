package me.jaldavan.widget.toast;

import java.lang.ref.WeakReference;

/**
 * Test help: forgets the toasts of an earlier test. Each test starts a new main looper, so a toast
 * left showing by the test before never gets its hide message and would swallow the next texts.
 */
public final class ToastReset {

    private ToastReset() {
    }

    public static void reset() {
        ToastManager.currentTopToast = new WeakReference<>(null);
        ToastManager.currentChatToast = new WeakReference<>(null);
    }
}
