/*
 * Base dialog that places a subclass's content view inside an inflated wrapper, in an untitled,
 * centred window with a transparent background. onCreate gets the content from onCreateView, binds
 * the confirm and cancel ids to onConfirm and onCancel, and makes the content's CheckedTextView
 * children a single-choice group whose chosen position is kept in radioIndex.
 */
package me.jaldavan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.view.font.CheckedTextView;

public abstract class AlertDialog extends Dialog {

    private View rootView;

    /**
     * Filled by initRadios with the content's direct CheckedTextView children, in child order;
     * positions in this list are what radioIndex reports.
     */
    ArrayList<CheckedTextView> radioViews = new ArrayList<>();

    /**
     * Stays 0 until a radio is clicked, so getRadioIndex reports the first option by default.
     */
    private int radioIndex;

    public AlertDialog(Context context) {
        super(context, 2131362158);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, since the platform rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        ViewGroup wrapView = (ViewGroup) getLayoutInflater().inflate(2130903107, null);

        rootView = onCreateView(wrapView);
        if (null != rootView) {
            initButton(rootView);
            // Radios are looked for only among the direct children of the content view, so content
            // that is not a ViewGroup has none.
            if (rootView instanceof ViewGroup) {
                initRadios((ViewGroup) rootView);
            }
            wrapView.addView(rootView);
        }

        setContentView(wrapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int getRadioIndex() {
        return radioIndex;
    }

    private void initRadios(ViewGroup rootView) {
        radioViews.clear();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View toggleView = rootView.getChildAt(i);
            if (!(toggleView instanceof CheckedTextView)) {
                continue;
            }

            final CheckedTextView toggleTextView = (CheckedTextView) toggleView;
            radioViews.add(toggleTextView);

            toggleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleTextView.setChecked(true);
                    // Counts only radios: for example, with a plain TextView first and two radios
                    // after it, clicking the second radio gives 1, not 2.
                    radioIndex = radioViews.indexOf(toggleTextView);
                    for (CheckedTextView textView : radioViews) {
                        if (textView != toggleTextView) {
                            textView.setChecked(false);
                        }
                    }
                }
            });
        }
    }

    private void initButton(View rootView) {
        View confirmButton = rootView.findViewById(R.id.confirm);
        if (null != confirmButton) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirm(v);
                }
            });
        }
        View cancelButton = rootView.findViewById(R.id.cancel);
        if (null != cancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel(v);
                }
            });
        }
    }

    /**
     * Returning null leaves the wrapper empty, with no buttons or radios wired.
     */
    public View onCreateView(ViewGroup parent) {
        return null;
    }

    public void onConfirm(View v) {
        dismiss();
    }

    protected void onCancel(View v) {
        dismiss();
    }

}
