/*
 * Profile-edit row that shows either an add button or a flow of tag views, driven by whether the
 * flow layout has children. Styled attributes supply the button text and an optional title.
 * Callers fill the flow through getFlowLayout and then call refreshFlowVisibility to swap which
 * part shows. Taps on either part go to the shared click listener with this row as the source.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.FlowLayout;

public class CenterFlowInfoEditItem extends InflatingLinearLayout implements View.OnClickListener {

    private FlowLayout flowLayout;
    private TextView   addButton;
    private View       flowContainer;

    public CenterFlowInfoEditItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterFlowInfoEditItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterFlowInfoEditItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        addButton = (TextView) findViewById(R.id.btn_add_flow);
        flowContainer = findViewById(R.id.layout_flow);

        // Index 0 is the button text and index 1 is the title; an attribute left unset returns
        // null and the layout's value stays.
        final TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.CenterFlowInfoEditItem);
        CharSequence btnText = ta.getText(0);
        CharSequence title = ta.getText(1);
        // Recycled right after reading, as TypedArray requires; the values are already copied into
        // locals.
        ta.recycle();

        if (btnText != null) addButton.setText(btnText);
        if (title != null) {
            TextView tv = (TextView) findViewById(R.id.tv_flow_info_title);
            tv.setText(title);
            // The title view is made visible only when a title is given.
            tv.setVisibility(VISIBLE);
        }

        addButton.setOnClickListener(this);
        flowContainer.setOnClickListener(this);

        ViewUtils.setDefaultTouchFeedback(addButton);
    }

    /**
     * Must be called after callers change the flow's children, since nothing here watches them.
     * With zero children, only the add button shows.
     */
    public void refreshFlowVisibility() {
        if (getFlowLayout().getChildCount() == 0) {  // no flow items
            addButton.setVisibility(VISIBLE);
            flowContainer.setVisibility(GONE);
        } else {  // has flow items
            addButton.setVisibility(GONE);
            flowContainer.setVisibility(VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_center_flow_info;
    }

    public FlowLayout getFlowLayout() {
        // Looked up lazily and cached, so the 10dp spacing is applied only on the first call.
        if (flowLayout == null) {
            flowLayout = (FlowLayout) findViewById(R.id.flow_info);
            flowLayout.setHorizontalSpacing(DensityUtils.dpToPx(10f));
            flowLayout.setVerticalSpacing(DensityUtils.dpToPx(10f));
        }
        return flowLayout;
    }

    @Override
    public void onClick(View v) {
        // Brief click suppression stops a double tap from reaching the listener twice.
        ViewUtils.disableClickTemporarily(v);

        if (clickListener != null) {
            // The row itself, not the tapped child, is passed on, so callers handle both targets
            // the same way.
            clickListener.onClick(this);
        }
    }
}
