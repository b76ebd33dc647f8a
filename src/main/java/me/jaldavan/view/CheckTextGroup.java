/*
 * Makes the CheckedTextView children of a linear layout act as a single-choice group. While
 * attached, a global layout listener collects those children in order, gives each a click handler
 * that passes its list position to check, and reapplies the selection. check stores the new index,
 * notifies the listener only when the index changes, and marks just the matching view checked.
 */
package me.jaldavan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CheckTextGroup extends LinearLayout {

    Context context;
    ArrayList<CheckedTextView> checkedTextViews = new ArrayList<>();
    /**
     * -1 means no choice yet; the first layout pass replaces it.
     */
    int currentCheckedIndex = -1;
    OnCheckChangeListener onCheckChangeListener;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CheckTextGroup(Context context) {
        super(context);
        init(context);
    }

    public CheckTextGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public int getCurrentChecked() {
        return currentCheckedIndex;
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
    }

    private void init(Context context) {
        this.context = context;
        // Runs on every layout pass while attached, not just once, so click listeners are reset
        // each time and the contains check keeps each child in the list once.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = getChildAt(i);
                    if (v instanceof CheckedTextView) {
                        final CheckedTextView checkedTextView = (CheckedTextView) v;
                        checkedTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position comes from checkedTextViews, which counts only
                                // CheckedTextView children.
                                int index = checkedTextViews.indexOf(v);
                                check(index);
                            }
                        });
                        if (!checkedTextViews.contains(checkedTextView)) {
                            checkedTextViews.add(checkedTextView);
                        }
                    }
                }

                // Views already checked, for example from XML, take the selection; if several are,
                // the first in list order wins, because check(i) unchecks the later ones before
                // the loop reaches them.
                for (int i = 0; i < checkedTextViews.size(); i++) {
                    CheckedTextView ctv = checkedTextViews.get(i);
                    if (ctv.isChecked()) {
                        check(i);
                    }
                }
                // currentCheckedIndex is set before check, so check sees no change: the first view
                // is marked checked but the listener is not told of this default.
                if (currentCheckedIndex < 0) {
                    currentCheckedIndex = 0;
                    check(currentCheckedIndex);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * An index outside the list is still stored as current, and then every view ends up unchecked.
     */
    public void check(int index) {
        if (currentCheckedIndex != index) {
            currentCheckedIndex = index;
            if (onCheckChangeListener != null) {
                onCheckChangeListener.onCheck(currentCheckedIndex);
            }
        }

        // Runs even when the index is unchanged, so it also resets checked states altered
        // elsewhere.
        int count = checkedTextViews.size();
        for (int i = 0; i < count; i++) {
            checkedTextViews.get(i).setChecked(i == index);
        }
    }

    public interface OnCheckChangeListener {
        void onCheck(int index);
    }
}
