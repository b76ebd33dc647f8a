/*
 * Profile-edit row that shows either a text value or an empty placeholder with an action button.
 * Styled attributes set the button text and an optional hint. setInfo chooses which of the two
 * shows. Taps on the text or on the button go to the shared click listener with this row as the
 * source.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.ui.view.base.InflatingLinearLayout;
import me.jaldavan.util.ViewUtils;

public class CenterTextInfoEditItem extends InflatingLinearLayout implements View.OnClickListener {

    private TextView infoText;
    private TextView actionButton;
    private View     emptyLayout;

    public CenterTextInfoEditItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterTextInfoEditItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterTextInfoEditItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        infoText = (TextView) findViewById(R.id.tv_info);
        actionButton = (TextView) findViewById(R.id.btn_info);
        emptyLayout = findViewById(R.id.layout_no_info);


        // Index 0 is the button text and index 1 is the hint; unset attributes keep the layout's
        // values.
        final TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.CenterTextInfoEditItem);
        CharSequence hint = ta.getText(1);
        CharSequence btnText = ta.getText(0);
        ta.recycle();

        if (btnText != null) actionButton.setText(btnText);
        if (hint != null) {
            TextView tv = (TextView) findViewById(R.id.tv_info_hint);
            tv.setText(hint);
            // The hint view is made visible only when a hint is given.
            tv.setVisibility(View.VISIBLE);
        }

        infoText.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        ViewUtils.setDefaultTouchFeedback(actionButton);
    }

    @Override
    protected int getLayoutId() {
        // The orientation is set to VERTICAL here, along with returning the layout.
        setOrientation(VERTICAL);
        return R.layout.widget_center_text_info;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The row itself is passed on, so callers handle the text and the button as one
            // target.
            clickListener.onClick(this);
        }
    }

    public void setInfo(String info) {
        // Null or empty text shows the placeholder and hides the text; the old text is left in
        // place, not cleared.
        if (TextUtils.isEmpty(info)) {
            emptyLayout.setVisibility(VISIBLE);
            infoText.setVisibility(GONE);
        } else {
            emptyLayout.setVisibility(GONE);
            infoText.setVisibility(VISIBLE);
            infoText.setText(info);
        }
    }
}
