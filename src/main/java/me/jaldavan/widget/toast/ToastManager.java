/*
 * Keeps at most one top toast and one chat toast on screen and decides how new messages replace,
 * recolor or wait on the current ones. When a top toast is already showing, it is reused: its hide
 * timer is restarted and its text, target and listener are swapped in place. colorSwapped records
 * whether that toast currently has the error background, so the colour only animates on a change
 * between normal and error. Every top message hides the chat toast, and a new chat toast waits
 * until the top toast has hidden or the previous chat toast has finished showing.
 */
package me.jaldavan.widget.toast;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.support.annotation.StringRes;

import java.lang.ref.WeakReference;

import me.jaldavan.App;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.helper.ThreadUtils;

public class ToastManager {

    /**
     * These are weak references, so a toast can be collected once the view tree lets go of it. A
     * null from get() is treated the same as no toast being on screen.
     */
    static WeakReference<ActionToast> currentTopToast = new WeakReference<>(null);
    static WeakReference<ChatToast> currentChatToast = new WeakReference<>(null);
    /**
     * This is true while the current top toast has the error background and false while it has the
     * normal one.
     */
    private static boolean colorSwapped;

    /**
     * dismiss schedules the slide-out right away, and fadeOut animates the container's alpha from
     * 1 to 0 at the same time.
     */
    private static void dismissChatToast() {
        ChatToast chatToast = currentChatToast.get();
        if (chatToast != null && chatToast.isShowing()) {
            chatToast.dismiss();
            fadeOut(chatToast, null);
        }
    }

    public static void showRes(@StringRes int res) {
        showTop(App.appContext.getString(res), null, null, -1);
    }

    /**
     * The delay is passed straight to the main-thread poster, and runRes shows the string once it
     * arrives.
     */
    public static void showResDelayed(@StringRes int res, long delay) {

        ThreadUtils.runOnMainThread(() -> runRes(res)
                , delay
        );
    }

    public static void show(CharSequence msg) {
        showTop(msg, null, null, -1);
    }

    public static void showDelayed(CharSequence msg, long delay) {
        showDelayedWithDuration(msg, delay, -1);
    }

    /**
     * A delay of zero or less shows the toast at once. A duration of zero or less falls back to
     * the default 1500 ms inside setDuration.
     */
    public static void showDelayedWithDuration(CharSequence msg, long delay, long duration) {

        if (delay <= 0) {
            showTop(msg, null, null, duration);
            return;
        }

        ThreadUtils.runOnMainThread(() -> runShow(msg, duration)
                , delay
        );
    }

    public static void showTop(CharSequence msg, ActionToast.ActionListener listener, Object target, long duration) {

        //后弹的隐藏
        dismissChatToast();

        ActionToast topToast = currentTopToast.get();
        if (topToast != null && topToast.isShowing()) {
            // The background only animates back to normal when the reused toast was last showing
            // an error.
            if (colorSwapped) {
                colorSwapped = false;
                animateBackground(topToast, TopToast.errorColor, TopToast.normalColor);
            }
            // The duration is set before hide(-1) so that the restarted hide timer uses it.
            // Example: a toast showing with 1500 ms that receives a 3000 ms message will now hide
            // 3000 ms from this call.
            topToast.setDuration(duration);
            topToast.hide(-1);
            topToast.setTarget(target);
            topToast.setListener(listener);
            topToast.withText(msg);
        } else {
            colorSwapped = false;

            // A new toast is only created when none is showing, and the weak reference is replaced
            // so that later calls reuse it.
            topToast = ActionToast.create(msg, listener, target);
            topToast.setDuration(duration);
            topToast.show();
            currentTopToast = new WeakReference<>(topToast);
        }
    }

    private static void animateBackground(TopToast topToast, int fromColor, int toColor) {
        // ArgbEvaluator blends each colour channel separately over 200 ms.
        ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor).setDuration(200);
        va.addUpdateListener(animation -> applyBackground(topToast, animation));
        va.start();
    }

    private static void fadeOut(TopToast toast, Animator.AnimatorListener listener) {
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.addUpdateListener(animation -> applyAlpha(toast, animation));
        if (listener != null) {
            va.addListener(listener);
        }
        va.start();
    }

    private static void applyBackground(TopToast toast, ValueAnimator animation) {
        toast.getContainer().setBackgroundColor((Integer) animation.getAnimatedValue());
    }

    /**
     * There are three cases. If a top toast is showing, the new chat toast waits for it to hide.
     * If an older chat toast is showing, that toast is dismissed once it has shown and then the
     * new one appears. Otherwise the new chat toast shows at once.
     */
    public static void showChat(CharSequence text, ActionToast.ActionListener listener, User msg) {

        if (msg == null) return;
        ChatToast oldToast = currentChatToast.get();
        ChatToast chatToast = ChatToast.createForUser(text, listener, msg);
        // The reference is updated before any callback is installed, so each callback shows
        // whichever chat toast is newest when it fires. Earlier chat toasts that were queued this
        // way are skipped.
        currentChatToast = new WeakReference<>(chatToast);

        //当顶部通知弹出来时，不显示message
        ActionToast top = currentTopToast.get();
        if (top != null && top.isShowing()) {
            // setCallback replaces any callback the top toast already had. Only onHidden matters
            // here.
            top.setCallback(new TopToast.CallbackAdapter() {
                @Override
                public void onHidden(TopToast toast, int type) {
                    ChatToast currentChat = currentChatToast.get();
                    // The isShowing check keeps a chat toast from being shown twice when more than
                    // one callback fires.
                    if (currentChat != null && !currentChat.isShowing()) {
                        currentChat.show();
                    }
                }
            });
        } else if (oldToast != null && oldToast.isShowing()) {
            // setCallback calls onShown immediately if the old toast's show animation has already
            // ended. In that case the swap happens during this call and does not wait.
            oldToast.setCallback(new TopToast.CallbackAdapter() {
                @Override
                public void onShown(TopToast toast, int type) {
                    //显示之后立刻消失
                    toast.dismiss();
                    fadeOut(toast, null);

                    ChatToast currentChat = currentChatToast.get();
                    if (currentChat != null && !currentChat.isShowing()) {
                        currentChat.show();
                    }
                }
            });
        } else {
            chatToast.show();
        }
    }

    private static void applyAlpha(TopToast toast, ValueAnimator animation) {
        toast.getContainer().setAlpha((Float) animation.getAnimatedValue());
    }

    public static void showErrorRes(@StringRes int res) {
        showErrorTop(App.appContext.getString(res), null, null, -1);
    }

    public static void showErrorResDelayed(@StringRes int res, long delay) {

        ThreadUtils.runOnMainThread(() -> runErrorRes(res)
                , delay
        );
    }


    public static void showError(CharSequence msg) {
        showErrorTop(msg, null, null, -1);
    }

    public static void showErrorDelayed(CharSequence msg, long delay) {
        showErrorDelayedWithDuration(msg, delay, -1);
    }

    public static void showErrorDelayedWithDuration(CharSequence msg, long delay, long duration) {
        if (delay <= 0) {
            showErrorTop(msg, null, null, duration);
            return;
        }

        ThreadUtils.runOnMainThread(() -> runError(msg, duration)
                , delay
        );
    }


    public static void showErrorTop(CharSequence msg, ActionToast.ActionListener listener, Object target, long duration) {
        // Unlike showTop, a null message is ignored here, and it would also break the equals check
        // further down.
        if (msg == null) return;

        //后弹的隐藏
        dismissChatToast();


        ActionToast topToast = currentTopToast.get();
        if (topToast != null && topToast.isShowing()) {
            topToast.setDuration(duration);
            // The hide timer is restarted before the duplicate check, so repeating the same error
            // message only keeps the current toast up for longer.
            topToast.hide(-1);
            //如果内容跟之前发送的是一个相同内容，那么从上次处理

            if (msg.equals(topToast.getText())) return;

            // The background only animates from normal to error when the reused toast is not
            // already in error colour.
            if (!colorSwapped) {
                colorSwapped = true;
                animateBackground(topToast, TopToast.normalColor, TopToast.errorColor);
            }
            topToast.setTarget(target);
            topToast.setListener(listener);
            topToast.withText(msg);
        } else {

            // createError already sets the error background, so a new toast gets no colour
            // animation.
            colorSwapped = true;
            topToast = ActionToast.createError(msg, listener, target);
            topToast.setDuration(duration);
            topToast.show();
            currentTopToast = new WeakReference<>(topToast);
        }
    }

    /**
     * This and the other run helpers are the bodies that the delayed main-thread posts call.
     */
    private static void runErrorRes(int res) {
        showErrorRes(res);
    }

    private static void runError(CharSequence msg, long duration) {
        showErrorTop(msg, null, null, duration);
    }

    private static void runShow(CharSequence msg, long duration) {
        showTop(msg, null, null, duration);
    }

    private static void runRes(int res) {
        showTop(App.appContext.getString(res), null, null, -1);
    }


}
