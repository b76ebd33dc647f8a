/*
 * Fills a tip layout with a main text, a confirm-button label and an optional sub-text, all passed
 * to the constructor and applied in onCreateView, which inflates the layout for the given parent
 * without attaching it.
 */
package me.jaldavan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.R;
import me.jaldavan.util.StringUtils;
import me.jaldavan.view.font.TextView;

public class TipDialog extends AlertDialog {
	private TextView tvText, tvSubText;
	private TextView btnConfirm;
	private CharSequence text, subText, btnText;

	public TipDialog(final Context context, final CharSequence text,
			final CharSequence btnText, final CharSequence subText) {
		super(context);
		this.text = text;
		this.subText = subText;
		this.btnText = btnText;
	}

	@Override
	public View onCreateView(final ViewGroup parent) {
		final View view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_tip_layout, parent, false);
		tvText = (TextView) view.findViewById(R.id.textTip);
		tvSubText = (TextView) view.findViewById(R.id.textTip2);
		btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
		tvText.setText(text);
		// subText must be non-null because toString is called on it; the sub-text view is made
		// visible only for non-empty text, otherwise the layout's own visibility stays.
		if (StringUtils.isNotEmpty(subText.toString())) {
			tvSubText.setText(subText);
			tvSubText.setVisibility(View.VISIBLE);
		}
		btnConfirm.setText(btnText);
		return view;
	}
}
