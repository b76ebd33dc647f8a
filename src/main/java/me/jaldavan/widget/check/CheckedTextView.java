/*
 * A CheckedTextView that switches its text color and size with its checked state, using four
 * values read from a styleable array. setChecked applies them after the superclass stores the
 * state and leaves the style untouched when all four are 0. setTextAppearance applies a typeface
 * from ViewUtils, and setTypeface falls back to the default font when the measured font height is
 * under 5 px.
 */
package me.jaldavan.widget.check;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.ViewUtils;

/**
 * Description: 选中与未选中时可使用不同字体颜色和大小的TextView
 */
public class CheckedTextView extends AppCompatCheckedTextView {

	private int checkedTextColor;
	private int uncheckedTextColor;
	private int checkedTextSize;
	private int uncheckedTextSize;

	public CheckedTextView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public CheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// Indices 0 to 3 fill checked color, unchecked color, checked size and unchecked size,
		// each defaulting to 0.
		TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.myCheckTextView);
		checkedTextColor = a.getColor(0, 0);
		uncheckedTextColor = a.getColor(1, 0);

		checkedTextSize = a.getDimensionPixelSize(2, 0);
		uncheckedTextSize = a.getDimensionPixelSize(3, 0);
		a.recycle();

		setClickable(true);
		// If the superclass constructor already called setChecked, these fields were still 0 and
		// the override returned early, so it is applied again now that they are known.
		setChecked(isChecked());
	}

	private int getTypeFaceHeight() {
        Paint.FontMetrics m = getPaint().getFontMetrics();

        // ascent is negative, so descent - ascent is the full line height; for example ascent
        // -30.2 and descent 7.9 give 38.1, rounded up to 39.
        return (int) Math.ceil(m.descent - m.ascent);
    }

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// If only some attributes are set, an unset color applies as 0 (fully transparent) and an
		// unset size keeps the current size.
		if (checkedTextColor == 0 && uncheckedTextColor == 0
				&& checkedTextSize == 0 && uncheckedTextSize == 0) {
			// 未配置任何属性时保持默认样式
			return;
		}
		if (checked) {
			setTextColor(checkedTextColor);
			if (checkedTextSize != 0) {
				// Pixel units, since the sizes were read with getDimensionPixelSize.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, checkedTextSize);
			}
		} else {
			setTextColor(uncheckedTextColor);
			if (uncheckedTextSize != 0) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, uncheckedTextSize);
			}
		}
	}

	@Override
	public void setTextAppearance(Context context, int resId) {
		super.setTextAppearance(context, resId);
		Typeface typeface = ViewUtils.getCustomFont(context);
		if (typeface != null) {
			// Skips setTypeface when the font is already current, which avoids a repeated
			// font-height check.
			if (!typeface.equals(getTypeface())) {
				setTypeface(typeface);
			}
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		// A null typeface passed in is ignored, so callers cannot reset the font this way.
		if (tf == null) return;
		super.setTypeface(tf);
		// 字体高度异常时退回默认字体
		int height = getTypeFaceHeight();
		if (height < 5) {
			// Calls super directly because this override ignores null.
			super.setTypeface(null);
		}
	}
}
