/*
 * Section header that inflates a title layout into itself. The text comes from the first styled
 * attribute or from setTitle.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.widget.font.TextView;

public class CenterTitleItem extends LinearLayout {

    private TextView titleView;

    public CenterTitleItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterTitleItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterTitleItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        inflate(context, R.layout.widget_center_title, this);

        titleView = (TextView) findViewById(R.id.tv_center_title);

        final TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.CenterTitleItem);
        CharSequence title = ta.getText(0);
        // A null attribute leaves the layout's own text in place.
        if (title != null) titleView.setText(title);
        ta.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
