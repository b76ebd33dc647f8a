/*
 * EditText that applies the app's custom font, switches password fields to monospace once they
 * contain text, and reports taps on the right compound drawable to a listener. Touch tracking arms
 * a flag on DOWN inside the right drawable and fires the listener on UP only while the flag is
 * still set. The setTypeface override ignores null and falls back to the default font when the
 * applied font reports an implausibly small height. The same override is used by the constructors,
 * the password watcher and setTextAppearance.
 */
package me.jaldavan.widget.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Arrays;

import me.jaldavan.util.Logger;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;

@SuppressLint("AppCompatCustomView")
public class EditText extends android.widget.EditText {

    /**
     * Set by a DOWN inside the right drawable, and cleared by a DOWN or MOVE outside it or by CANCEL.
     * UP does not reset it.
     */
    boolean compoundRightPressed; //是否点击的右侧的图标
    private OnCompoundRightClickListener compoundRightClickListener;

    public EditText(Context context) {
        super(context);
        initFont(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context);
    }

    private void initFont(Context context) {
        // Skips font loading in the layout editor preview.
        if (isInEditMode()) {
            return;
        }
        final Typeface customTypeface = ViewUtils.getCustomFont(context);
        if (isPasswordInput()) {
            setTypeface(customTypeface);
            // The watcher uses MONOSPACE while the field has any text and switches back to the
            // custom font when it becomes empty.
            addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setTypeface(getText().toString().length() > 0 ?
                            Typeface.MONOSPACE : customTypeface);
                }
            });
        } else {
            setTypeface(customTypeface);
        }
    }

    /**
     * The hit area runs from the start of the compound padding to the inner edge of the right
     * padding, so it includes the drawable padding, and it covers the full height of the view.
     */
    private boolean isInsideRightDrawable(int x, int y) {
        return x >= getWidth() - getCompoundPaddingRight() &&
                x <= getWidth() - getPaddingRight() && y >= 0 && y <= getHeight();
    }

    private boolean isPasswordInput() {
        // This is an exact equality test, so an input type with any extra flag bits does not count
        // as a password.
        return getInputType() == 0x00000081;
    }

    private int getTypeFaceHeight() {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    /**
     * Appends to the existing filters instead of replacing them. For example, two filters become a
     * three-element array with the new one at index 2.
     */
    public void addInputFilter(InputFilter addFilter) {
        InputFilter[] oldFilters = getFilters();
        InputFilter[] newFilters;
        if (oldFilters == null) {
            newFilters = new InputFilter[]{addFilter};
        } else {
            int length = oldFilters.length;
            newFilters = Arrays.copyOf(oldFilters, length + 1);
            newFilters[length] = addFilter;
        }
        setFilters(newFilters);
    }

    /**
     * Needs a laid-out view, since getLayout() is used directly. Example: layout height 500 and
     * visible height 300 give a range of 200, so scrollY 0 returns true because 0 < 199. When the
     * content is shorter (range -100), both tests fail and it returns false.
     */
    public boolean isScrollable() {
        int scrollY = getScrollY();
        int measureHeight = getLayout().getHeight();
        int realHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        int scrollRange = measureHeight - realHeight;
        if (scrollRange == 0) {
            return false;
        }

        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public void onEditorAction(int actionCode) {
        Logger.log("onEditorAction:" + actionCode);
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        Logger.log("onTextContextMenuItem:" + id);
        return super.onTextContextMenuItem(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Always falls through to super.onTouchEvent, so a tap on the drawable still gets normal
        // EditText handling, such as focus and cursor placement.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                compoundRightPressed = isInsideRightDrawable(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (compoundRightPressed && isInsideRightDrawable(x, y) && compoundRightClickListener != null) {
                    compoundRightClickListener.onCompoundRightClick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (compoundRightPressed && !isInsideRightDrawable(x, y)) {
                    compoundRightPressed = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                compoundRightPressed = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Deprecated
    public void setMaxLength(int maxLength) {
        // Replaces every existing filter with a single length filter, unlike addInputFilter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setOnCompoundRightClickListener(OnCompoundRightClickListener compoundRightClickListener) {
        this.compoundRightClickListener = compoundRightClickListener;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        Typeface customTypeface;
        // Password fields always get MONOSPACE here, whatever their content. Other fields keep
        // their current typeface if the custom font is null or already applied.
        if (isPasswordInput()) {
            customTypeface = Typeface.MONOSPACE;
        } else {
            customTypeface = ViewUtils.getCustomFont(context);
            Typeface oldTypeFace = getTypeface();
            if (customTypeface == null || customTypeface.equals(oldTypeFace)) {
                return;
            }
        }
        setTypeface(customTypeface);
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (tf == null) {
            return;
        }
        super.setTypeface(tf);
        int fontSize = getTypeFaceHeight();
        // A font height below 5 px makes the view fall back to the default font. The fallback uses
        // super.setTypeface directly, so it does not re-enter this check.
        if (fontSize < 5) {
            super.setTypeface(Typeface.DEFAULT); //可能字体库不兼容，使用默认字体
        }
    }

    public interface OnCompoundRightClickListener {
        void onCompoundRightClick(EditText editText);
    }
}
