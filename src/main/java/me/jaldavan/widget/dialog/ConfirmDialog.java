/*
 * Confirmation dialog built on BaseDialog. The constructor's message goes into tv_text of
 * dialog_confirm and is hidden when empty, and the confirm button is bolded. Confirm and cancel
 * clicks reach BaseDialog's handlers, which dismiss by default. The button fields are only
 * assigned in createContentView, so setButtonTexts needs the dialog to have been created first.
 */
package me.jaldavan.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.widget.font.TextView;

/**
 * 确认框
 * <p>
 *
 */
public class ConfirmDialog extends BaseDialog {

    private CharSequence message;
    private TextView messageView;

    protected TextView confirmButton;
    protected TextView cancelButton;

    public ConfirmDialog(Context context, @StringRes int messageResId) {
        this(context, context.getResources().getString(messageResId));
    }

    public ConfirmDialog(Context context, CharSequence message) {
        super(context);
        this.message = message;
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_confirm;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        // Inflated against the parent for layout params but not attached; BaseDialog adds it to
        // the wrapper.
        View content = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);

        messageView = (TextView) content.findViewById(R.id.tv_text);
        if (!TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        confirmButton = (TextView) content.findViewById(R.id.btn_confirm);
        // Keeps the current typeface family and only adds bold weight.
        confirmButton.setTypeface(confirmButton.getTypeface(), Typeface.BOLD);

        cancelButton = (TextView) content.findViewById(R.id.btn_cancel);

        return content;
    }

    public ConfirmDialog setButtonTexts(@StringRes int confirmBtnText, @StringRes int cancelBtnText) {
        confirmButton.setText(confirmBtnText);
        cancelButton.setText(cancelBtnText);
        return this;
    }

    /**
     * Both texts must be non-empty; if either is null or empty, neither button changes.
     */
    public ConfirmDialog setButtonTexts(CharSequence confirmBtnText, CharSequence cancelBtnText) {
        if (!TextUtils.isEmpty(confirmBtnText) && !TextUtils.isEmpty(cancelBtnText)) {
            confirmButton.setText(confirmBtnText);
            cancelButton.setText(cancelBtnText);
        }
        return this;
    }
}
