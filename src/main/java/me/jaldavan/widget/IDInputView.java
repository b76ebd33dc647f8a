/*
 * A GridLayout that builds a 3-column, 4-row keypad of digits 1–9, an "x" key, "0" and a delete
 * image key. Each key's click passes its zero-based position and text to the OnIdKeyListener; the
 * delete key sends position 11 and an empty string. Key widths come from the screen width with 1dp
 * gaps, so the grid's grey background shows as divider lines. No keys are built in the layout
 * editor.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;

public class IDInputView extends GridLayout {

    private OnIdKeyListener keyListener;

    public IDInputView(Context context) {
        super(context);
        initKeys(context);
    }

    public IDInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeys(context);
    }

    public IDInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initKeys(context);
    }

    public IDInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initKeys(context);
    }

    /**
     * Forwards the key position and text; clicks are dropped while no listener is set.
     */
    private void dispatchKeyDown(int key, String value, View v) {
        if (keyListener != null) {
            keyListener.onKeyDown(key, value);
        }
    }

    private void initKeys(Context context) {
        if (isInEditMode()) {
            return;
        }
        setColumnCount(3);
        setRowCount(4);
        setBackgroundColor(0xffcbced5);
        // Keys are added in row-major order for i from 1 to 12: i below 10 shows the digit, 10
        // shows "x", 11 shows "0" and 12 is the delete image.
        for (int i = 1; i < 13; i++) {
            View v;
            String value = "";
            if (i < 12) {
                TextView tv = new TextView(context);
                tv.setTextColor(0xff292929);
                StateListDrawable bg = new StateListDrawable();
                // Text keys turn transparent while pressed so the grid background shows through;
                // the delete key does the reverse, turning white when pressed.
                bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x00000000));
                bg.addState(new int[]{}, new ColorDrawable(0xffffffff));
                tv.setBackgroundDrawable(bg);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(28);
                if (i == 10) {
                    value = "x";
                } else if (i == 11) {
                    value = "0";
                } else {
                    value += i;
                }
                tv.setText(value);
                v = tv;
            } else {
                ImageView iv = new ImageView(context);
                v = iv;
                StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffffffff));
                bg.addState(new int[]{}, new ColorDrawable(0x00000000));
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.ic_id_input_delete);
                ViewCompat.setBackground(v, bg);
            }
            final int finalI = i;
            String finalValue = value;
            // The reported key is i − 1, so "1" sends 0, "x" sends 9, "0" sends 10 and delete
            // sends 11 with an empty value.
            v.setOnClickListener(v1 -> dispatchKeyDown(finalI - 1, finalValue, v1));
            LayoutParams layoutParams = new LayoutParams();
            layoutParams.height = DensityUtils.dp2px(getContext(), 60);
            layoutParams.topMargin = DensityUtils.dp2px(getContext(), 1);
            // Every key gets a 1dp top margin; keys not in the third column also get a 1dp right
            // margin, giving two vertical gaps per row.
            if (i % 3 != 0) {
                layoutParams.rightMargin = DensityUtils.dp2px(getContext(), 1);
            }
            // Screen width minus the two 1dp gaps, split in three. Example: a 1080px screen at
            // density 3 gives (1080 − 6) / 3 = 358.
            layoutParams.width = (ViewUtils.getScreenWidthDefault() - DensityUtils.dp2px(getContext(), 2)) / 3;
            v.setLayoutParams(layoutParams);
            addView(v);
        }
    }

    public void setOnKeyListener(OnIdKeyListener onKeyListener) {
        keyListener = onKeyListener;
    }

    public interface OnIdKeyListener {
        void onKeyDown(int key, String value);
    }
}
