/*
 * A horizontal settings row whose constructor sets a minimum height and default side padding and
 * adds a title TextView. The title is filled from android:text in XML. Subclasses call this
 * constructor first and then add their own views, which land to the right of the title.
 */
package me.jaldavan.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a settings page: a title on the left, taken from android:text in the layout or set
 * with {@link #setTitle(CharSequence)}. Subclasses add their control on the right.
 */
public class SettingBaseItem extends LinearLayout {

    protected final TextView titleView;

    public SettingBaseItem(Context context) {
        this(context, null);
    }

    public SettingBaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(50));
        // The 15dp sides apply only when the layout gave no horizontal padding; padding set in XML
        // is kept.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            setPadding(dp(15), 0, dp(15), 0);
        }
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTextColor(0xFF292929);
        // Width 0 with weight 1 lets the title take all spare width, pushing later children to the
        // right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (attrs != null) {
            // Reads the platform text attribute; the TypedArray is recycled once read.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            titleView.setText(a.getText(0));
            a.recycle();
        }
    }

    protected int dp(float dp) {
        // Converts dp to pixels with truncation, for example 50dp at density 2 gives 100.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }
}
