/*
 * Builds a keypad in code as a 3-column, 4-row grid of twelve keys: 1 to 9, then "x", "0" and an
 * image key. Clicking a key passes its zero-based position and text to the OnKeyListener, with an
 * empty string for the image key. Keys are a third of the screen width with 1dp gaps, so the grey
 * grid background shows between them as lines.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.font.TextView;

public class IDInputView extends GridLayout {

    private OnKeyListener onKeyListener;

    public IDInputView(Context context) {
        super(context);
        init(context);
    }

    public IDInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IDInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public IDInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    private void init(Context context) {

        setColumnCount(3);
        setRowCount(4);
        setBackgroundColor(0xffCBCED5);

        // i runs from 1 to 12 and fills cells in row order, so i values 10 to 12 form the bottom
        // row.
        for (int i = 1; i < 13; i++) {
            View child = null;
            String value = "";
            if (i < 12) {
                TextView textView = new TextView(context);
                child = textView;

                textView.setTextColor(0xff292929);
                // Text keys are white and turn transparent while pressed, showing the grey
                // background; the image key below does the reverse.
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
                drawable.addState(new int[]{}, new ColorDrawable(Color.WHITE));
                textView.setBackgroundDrawable(drawable);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(28);
                if (i == 10) {
                    value = "x";
                } else if (i == 11) {
                    value = "0";
                } else {
                    // Keys 1 to 9 show their own number, with i reused as the label.
                    value = i + "";
                }
                textView.setText(value);
            } else {
                ImageView imageView = new ImageView(context);
                child = imageView;
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));
                drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageResource(2130837725);
                imageView.setBackgroundDrawable(drawable);
            }

            // The reported position is zero-based: "0" sends 10 and the image key sends 11.
            final int index = i - 1;
            final String finalValue = value;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onKeyListener != null) {
                        onKeyListener.onKeyDown(index, finalValue);
                    }
                }
            });
            LayoutParams params = new LayoutParams();
            params.height = Utils.d2p(60);
            params.topMargin = Utils.d2p(1);

            // Keys in the third column get no right margin, so each row holds two 1dp gaps.
            if (i % 3 != 0) {
                params.rightMargin = Utils.d2p(1);
            }
            // The width leaves room for those two gaps: for example, if Utils.d2p(2) returns 6 on
            // a 1080-wide screen, each key is (1080 - 6) / 3 = 358.
            int size = (ViewUtils.getScreenWidth() - Utils.d2p(2)) / 3;
            params.width = size;
            child.setLayoutParams(params);
            addView(child);
        }
    }

    public interface OnKeyListener {
        void onKeyDown(int index, String key);
    }

}
