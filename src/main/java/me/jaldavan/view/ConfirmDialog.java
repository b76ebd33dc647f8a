/*
 * Confirm-or-cancel dialog showing one message, built on AlertDialog, which inflates it through
 * onCreateView and binds the confirm and cancel ids.
 */
package me.jaldavan.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.view.font.TextView;

public class ConfirmDialog extends AlertDialog {

    private TextView tvText;
    private String text;

    private TextView mSureButton;
    private TextView mCancelButton;

    public ConfirmDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    /**
     * Resolves the string resource at construction and delegates to the String constructor.
     */
    public ConfirmDialog(Context context, @StringRes int text) {
        this(context, context.getResources().getString(text));
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(2130903109, parent, false);
        tvText = (TextView) view.findViewById(R.id.dialog_confirm_text);
        tvText.setText(text);

        mSureButton = (TextView) view.findViewById(R.id.confirm);
        mCancelButton = (TextView) view.findViewById(R.id.cancel);
        return view;
    }

    /**
     * Before onCreateView has run, tvText is null, so this does nothing and the text from the
     * constructor is still the one shown.
     */
    public ConfirmDialog setText(String text) {
        if (tvText != null) {
            tvText.setText(text);
        }
        return this;
    }

    /**
     * The buttons are found in onCreateView, so this needs the dialog to be created first.
     */
    public ConfirmDialog setButtonText(@StringRes int sureRes, @StringRes int cancelRes) {
        mSureButton.setText(sureRes);
        mCancelButton.setText(cancelRes);
        return this;
    }
}
