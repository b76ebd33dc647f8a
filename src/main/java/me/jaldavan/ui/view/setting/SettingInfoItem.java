/*
 * Adds a small grey TextView after the base title. Because the title takes the spare width, the
 * subtitle sits at the row's right edge, as wide as its text.
 */
package me.jaldavan.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Settings row with a grey subtitle on the right (cache size, app version...).
 */
public class SettingInfoItem extends SettingBaseItem {

    private final TextView subTitleView;

    public SettingInfoItem(Context context) {
        this(context, null);
    }

    public SettingInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        subTitleView = new TextView(context);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subTitleView.setTextColor(0xFF8A8A8A);
        // It is added after super has added the title, so it goes to the right of the title.
        addView(subTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSubTitle(CharSequence subTitle) {
        subTitleView.setText(subTitle);
    }
}
