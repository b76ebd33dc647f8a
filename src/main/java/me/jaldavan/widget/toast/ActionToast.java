/*
 * Makes a top toast that carries a target object and calls an ActionListener with that target when
 * the banner is tapped. The factory methods set the text, target and listener, and the error
 * variant also sets the error background colour.
 */
package me.jaldavan.widget.toast;

import android.support.annotation.NonNull;
import android.view.View;

import me.jaldavan.App;
import me.jaldavan.R;

public class ActionToast extends TopToast {

    protected ActionListener listener;

    protected Object target;

    public interface ActionListener<D> {
        void onClick(D target, View view);
    }

    /**
     * The target is assigned before setListener, so a click can never reach the listener with a
     * stale target.
     */
    public static ActionToast create(CharSequence text, @NonNull ActionListener listener, @NonNull Object target) {
        ActionToast toast = new ActionToast();
        toast.setText(text);
        toast.target = target;
        toast.setListener(listener);
        return toast;
    }

    /**
     * This is the bridge from TopToast's click listener. It reads listener and target when the tap
     * happens, so later setTarget or setListener calls take effect without installing the click
     * handler again.
     */
    private void dispatchClick(View v) {
        if (listener != null) {
            listener.onClick(target, v);
        }
    }

    public static ActionToast createError(CharSequence text, ActionListener listener, Object target) {
        // The cast is needed because setBackground returns TopToast. The toast it gets back is the
        // same ActionToast object, so the cast holds.
        return (ActionToast) create(text, listener, target).setBackground(App.appContext.getResources().getColor(R.color.toast_bg_error));
    }

    public ActionToast setTarget(Object target) {
        this.target = target;
        return this;
    }

    /**
     * A null listener installs no click handler. Any handler installed earlier stays in place, but
     * dispatchClick then finds a null listener and does nothing.
     */
    public ActionToast setListener(ActionListener listener) {
        this.listener = listener;
        if (listener == null) return this;
        setOnClickListener(v -> dispatchClick(v));
        return this;
    }
}
