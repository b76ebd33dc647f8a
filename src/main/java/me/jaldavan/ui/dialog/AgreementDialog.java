/*
 * Shows a tip dialog whose confirm button follows a check box, plus a link that opens an activity
 * showing a bundled HTML agreement page. The parent TipDialog builds the content view and owns
 * confirmButton. This subclass then finds the check box and the link inside that view, so confirm
 * only starts following the box after createContentView has run.
 */
package me.jaldavan.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AgreementActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.check.SmoothCheckBox;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.font.TextView;

/**
 * 账号更换申明
 * <p>
 */
public class AgreementDialog extends TipDialog implements View.OnClickListener {

    private SmoothCheckBox checkBox;
    private Context mContext;

    public AgreementDialog(Context context, CharSequence title, CharSequence subText, CharSequence confirmText) {
        super(context, title, subText, confirmText);
        this.mContext = context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_agreement_tip;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View contentView = super.createContentView(parent);
        checkBox = (SmoothCheckBox) contentView.findViewById(R.id.check_education_box);
        // Every check change sets confirmButton enabled to match the box, so an unchecked box
        // blocks confirming.
        checkBox.setOnCheckedChangeListener(this::onCheckChanged);
        // The box starts checked and confirm starts enabled to match, so the dialog opens already
        // accepted.
        checkBox.setCheckedAnimated(true, false);
        confirmButton.setEnabled(true);
        TextView agreementButton = (TextView) contentView.findViewById(R.id.btn_agreement);
        agreementButton.setOnClickListener(this);
        agreementButton.setUnderlined();
        ViewUtils.setRippleFadeDurations(confirmButton.getBackground(), 300, 300);
        return contentView;
    }

    private void onCheckChanged(Checkable checkableView, boolean isChecked) {
        confirmButton.setEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_agreement) {
            // Briefly blocks the link so a quick double tap cannot launch the page twice.
            ViewUtils.disableClickTemporarily(v);
            Intent intent = new Intent(mContext, AgreementActivity.class);
            // The "agreement" extra carries the asset URL of the page that AgreementActivity is
            // asked to show.
            intent.putExtra("agreement", "file:///android_asset/htm/agreement_change_account.html");
            // mContext must be a BaseActivity, because the next step casts it to one to run the
            // enter-from-top transition.
            mContext.startActivity(intent);
            ((BaseActivity) mContext).enterFromTop();
        }
    }
}
