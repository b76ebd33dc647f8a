/*
 * A LinearLayout that makes its direct android.widget.CheckedTextView children behave as one
 * single-choice group. A global-layout listener, registered only while attached, gathers these
 * children, routes their clicks to selectIndex and settles the initial selection. selectIndex
 * stores the index, calls the change listener when the index differs, and sets the checked state
 * of every tracked child.
 */
package me.jaldavan.widget.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Description: 支持1-N个TextView的选中功能，支持监听该状态改变事件
 */
public class CheckTextGroup extends LinearLayout {

    Context context;

    ArrayList<android.widget.CheckedTextView> checkTextViews = new ArrayList<>();

    /**
     * Stays -1 until the first layout pass selects something.
     */
    int checkedIndex = -1;

    OnCheckChangeListener changeListener;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CheckTextGroup(Context context) {
        super(context);
        initGroup(context);
    }

    public CheckTextGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGroup(context);
    }

    private void initGroup(Context ctx) {
        context = ctx;
        // Children are collected on every global layout pass while attached, not at inflate.
        // Click listeners are reassigned each pass, and contains()
        // keeps the list free of duplicates.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View view = getChildAt(i);
                    if (view instanceof android.widget.CheckedTextView) {
                        android.widget.CheckedTextView checkedTextView = (android.widget.CheckedTextView) view;
                        checkedTextView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The index is looked up when the click happens, from the child's
                                // position in the tracked list.
                                int index = checkTextViews.indexOf(view);
                                selectIndex(index);
                            }
                        });
                        if (!checkTextViews.contains(view)) {
                            checkTextViews.add(checkedTextView);
                        }
                    }

                }
                // The first checked child wins: its selectIndex call unchecks all others, so later
                // iterations find them unchecked. Example: children 1 and 3 checked leads to
                // selectIndex(1), and child 3 is then unchecked.
                for (int i = 0; i < checkTextViews.size(); i++) {
                    if (checkTextViews.get(i).isChecked()) {
                        selectIndex(i);
                    }
                }
                // Runs only while nothing has been selected. It also runs when no CheckedTextView
                // child exists, leaving checkedIndex 0 with an empty list and calling the listener
                // with 0.
                if (checkedIndex < 0) {
                    checkedIndex = 0;
                    selectIndex(checkedIndex);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and removed on detach, so the listener is attached to the view tree only
        // while the group is in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    public void selectIndex(int index) {
        // The listener hears only real changes, but the children below are updated on every call.
        if (checkedIndex != index) {
            checkedIndex = index;
            if (changeListener != null) {
                changeListener.onCheckChanged(checkedIndex);
            }
        }
        int count = checkTextViews.size();
        for (int i = 0; i < count; i++) {
            android.widget.CheckedTextView checkedTextView = checkTextViews.get(i);
            // An index of -1 or past the end leaves every child unchecked.
            checkedTextView.setChecked(i == index);
        }

    }

    /**
     * 得到当前选中的index
     * @return index
     */
    public int getCurrentChecked() {
        return checkedIndex;
    }

    /**
     * set listener.
     *
     * @param listener listener.
     */
    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        changeListener = listener;
    }

    public interface OnCheckChangeListener {
        void onCheckChanged(int index);
    }
}
