/*
 * Abstract base for centered dialogs. onCreate inflates the dialog_alert wrapper and asks the
 * subclass for content through createContentView. It then wires btn_confirm and btn_cancel to
 * onConfirmClick and onCancelClick. Direct Checkable children of that content become a
 * single-choice group whose clicked position is kept in selectedIndex. Window focus changes are
 * forwarded to the onDialogShown and onDialogHidden hooks. Subclasses read their constructor-set
 * fields inside createContentView, which is only called from onCreate.
 */
package me.jaldavan.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;

import java.util.ArrayList;

import me.jaldavan.R;

/**
 * dialog基类
 *
 */
public abstract class BaseDialog extends Dialog {

    /**
     * Filled in child order during onCreate, so a view's position in this list is the value
     * getSelectedIndex reports for it.
     */
    final ArrayList<Checkable> checkables = new ArrayList<>();
    protected View contentView;
    /**
     * Starts at 0 before any click, so getSelectedIndex cannot tell an untouched group from a
     * click on the first item.
     */
    private int selectedIndex;

    public BaseDialog(Context context) {
        super(context, R.style.theme_default_dialog);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Keeps exactly one collected item checked: the clicked one is checked and all others are
     * unchecked; clicking the third of three items sets selectedIndex to 2.
     */
    private void onCheckableClick(Checkable target, View v) {
        target.setChecked(true);
        selectedIndex = checkables.indexOf(target);

        for (Checkable c : checkables) {
            if (c != target) {
                c.setChecked(false);
            }
        }
    }

    /**
     * Only direct children are scanned, so Checkables nested inside another ViewGroup are not
     * collected; each collected view's existing click listener is replaced.
     */
    private void collectCheckables(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof Checkable) {
                Checkable c = (Checkable) child;

                checkables.add(c);
                child.setOnClickListener(v -> onCheckableClick(c, v));
            }
        }
    }

    /**
     * The default returns null, in which case onCreate binds no buttons and adds nothing to the
     * wrapper.
     */
    public View createContentView(ViewGroup parent) {
        return null;
    }

    /**
     * Overrides that should still close the dialog must call dismiss themselves.
     */
    public void onConfirmClick(View v) {
        dismiss();
    }

    protected void onCancelClick(View v) {
        dismiss();
    }

    protected void bindButtons(View content) {
        View confirmButton = content.findViewById(R.id.btn_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this::onConfirmClick);
        }

        View cancelButton = content.findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this::onCancelClick);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    protected void onDialogShown() {

    }

    protected void onDialogHidden() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the content setup below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        ViewGroup parent = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.dialog_alert, null);
        ViewGroup.LayoutParams pl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        contentView = createContentView(parent);
        if (contentView != null) {
            bindButtons(contentView);

            if (contentView instanceof ViewGroup) {
                // Cleared first so a repeated onCreate does not collect the same views twice and
                // shift the indices.
                checkables.clear();
                collectCheckables((ViewGroup) contentView);
            }

            parent.addView(contentView);
        }

        setContentView(parent, pl);
    }

    /**
     * CallSuper makes overrides call through so the shown and hidden hooks keep firing.
     */
    @CallSuper
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            onDialogShown();
        } else {
            onDialogHidden();
        }
    }
}
