/*
 * A checked text view that applies the custom font and switches text color, and optionally a pixel
 * text size, between the checked and unchecked states. Every constructor runs init, which reads
 * the four style values, makes the view clickable and reapplies the current checked state so the
 * styling shows at once. Any typeface whose measured line height is under 5 pixels is replaced by
 * the default typeface.
 */
package me.jaldavan.view.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;

public class CheckedTextView extends android.widget.CheckedTextView {

	/**
	 * Colors and pixel sizes from the styled attributes; zero is the default when an attribute is
	 * absent.
	 */
	private int colorChecked, colorDefault, textSizeChecked, textSizeDefault;

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CheckedTextView(Context context) {
		super(context);
		init(context, null);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void init(Context context, AttributeSet attrs) {
		setTypeface(ViewUtils.getCustomFont(context));
		// The indices 0 to 3 used below must match the attribute order in this styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.myCheckTextView);
		colorChecked = a.getColor(0, 0);
		colorDefault = a.getColor(1, 0);
		textSizeChecked = a.getDimensionPixelSize(2, 0);
		textSizeDefault = a.getDimensionPixelSize(3, 0);
		a.recycle();
		setClickable(true);
		// Running setChecked again with the unchanged state applies the colors and sizes now that
		// the fields are filled.
		setChecked(isChecked());
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// With all four values zero nothing was configured, so the text keeps whatever color and
		// size it already has.
		if (this.colorChecked == 0 && this.colorDefault == 0 && this.textSizeChecked == 0 && this.textSizeDefault == 0) {
			return;
		}
		if (checked) {
			setTextColor(this.colorChecked);
			if (this.textSizeChecked != 0) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeChecked);
			}
		} else {
			setTextColor(this.colorDefault);
			if (this.textSizeDefault != 0) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeDefault);
			}
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		if (tf != null) {
			super.setTypeface(tf);
			// For example, ascent -2.5 and descent 1.2 give ceil(3.7) = 4, which is under 5, so
			// the default typeface is used instead.
			if (getTypeFaceHeight() < 5) {
				super.setTypeface(null);
			}
		}
	}

	private int getTypeFaceHeight() {
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
		return textHeight;
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		Typeface customFont = ViewUtils.getCustomFont(context);
		// A text appearance can replace the typeface, so the custom font is put back when it
		// differs.
		if (customFont != null && !customFont.equals(this.getTypeface())) {
			this.setTypeface(ViewUtils.getCustomFont(context));
		}
	}
}
