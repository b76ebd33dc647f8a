/*
 * Tip dialog on BaseDialog. In createContentView the title, optional subtitle and button text from
 * the constructor are written into dialog_tip's views, and the confirm button dismisses through
 * BaseDialog.
 */
package me.jaldavan.widget.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.widget.font.TextView;

/**
 * 提示对话框
 * <p/>
 *
 */
public class TipDialog extends BaseDialog {

    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence buttonText;

    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView confirmButton;

    /**
     * The argument order is title, button text, subtitle, which differs from the field order.
     */
    public TipDialog(Context context, CharSequence title, CharSequence button, CharSequence subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        this.buttonText = button;
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_tip;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View content = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
        titleView = (TextView) content.findViewById(R.id.tv_text);
        subtitleView = (TextView) content.findViewById(R.id.tv_sub_text);
        confirmButton = (TextView) content.findViewById(R.id.btn_confirm);

        if (titleView != null) {
            titleView.setText(title);
        }

        // The subtitle is shown only when its text is non-empty; otherwise the view keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(subtitle) && subtitleView != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }

        // The button text is applied even when it is null or empty.
        if (confirmButton != null) {
            confirmButton.setText(buttonText);
        }
        return content;
    }

}
