/*
 * Extends the platform TextView so it applies the typeface from getCustomTypeface on construction
 * and after setTextAppearance, falling back to Typeface.DEFAULT when the custom font measures
 * under 5 pixels tall. Callers can attach click spans to character ranges. setAutoLink(true)
 * installs a watcher that swaps Linkify's URL spans for underlined LinkSpans, which open the URL
 * in WebActivity. Touch and long-click handling catches exceptions thrown by the superclass when
 * text is selectable, linked or long-clickable.
 */
package me.jaldavan.widget.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.jaldavan.AppManager;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.util.Logger;
import me.jaldavan.util.ViewUtils;

@SuppressLint("AppCompatCustomView")
public class TextView extends android.widget.TextView {

    public final static UnderlineSpan UNDERLINE_SPAN = new UnderlineSpan();
    public final static StyleSpan ITALIC_SPAN = new StyleSpan(Typeface.ITALIC);
    /**
     * Non-null exactly while setAutoLink(true) has installed the watcher; setAutoLink(false)
     * removes it and clears this field.
     */
    TextWatcher textWatcher;

    public TextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);

    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        // Skips font loading in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        Typeface customFont = getCustomTypeface(context);
        if (customFont != null) {
            setTypeface(customFont);
        }
    }

    private int getTpyeFaceHeight() {
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        // Uses the line height from ascent to descent, rounded up. For example, ascent -12.5 and
        // descent 4.2 give ceil(16.7) = 17.
        return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    /**
     * 子view拓展，可返回不同的typeface
     */
    @Nullable
    protected Typeface getCustomTypeface(Context context) {
        return ViewUtils.getCustomFont(context);
    }

    /**
     * 自动为TextView加下划线
     */
    protected void initTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the view's own text and only rewrites it when it is a
                // SpannableStringBuilder. Each span's start and end are read before it is removed,
                // then reused for the replacement spans. EXCLUSIVE_EXCLUSIVE keeps text typed at
                // either edge out of the link.
                CharSequence str = getText();
                if (str instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sp = (SpannableStringBuilder) str;
                    URLSpan[] link = sp.getSpans(0, sp.length(), URLSpan.class);
                    int count = link == null ? 0 : link.length;
                    for (int i = 0; i < count; i++) {
                        URLSpan urlSpan = link[i];
                        int start = sp.getSpanStart(urlSpan);
                        int end = sp.getSpanEnd(urlSpan);
                        sp.removeSpan(urlSpan);
                        sp.setSpan(new LinkSpan(urlSpan.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sp.setSpan(UNDERLINE_SPAN, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        };
    }

    public void addClickSpan(View.OnClickListener listener, int start, int end) {
        addClickSpan(listener, start, end, Color.BLACK);
    }

    public void addClickSpan(View.OnClickListener listener, int start, int end, @ColorInt int textcolor) {
        CharSequence str = getText();
        SpannableStringBuilder sp;
        // Reusing an existing builder keeps the spans already on the text; any other text is
        // copied into a new builder.
        if (str instanceof SpannableStringBuilder) {
            sp = (SpannableStringBuilder) str;
        } else {
            sp = new SpannableStringBuilder(str);
        }
        sp.setSpan(new ListenerSpan(listener, textcolor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ClickableSpan only receives taps under LinkMovementMethod, and the transparent highlight
        // hides the tap background.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(sp);
        setHighlightColor(Color.TRANSPARENT);
    }

    public void setAutoLink(boolean autoLink) {
        if (autoLink) {
            setAutoLinkMask(Linkify.WEB_URLS);
            // The null check keeps repeated setAutoLink(true) calls from adding the watcher twice.
            if (textWatcher == null) {
                initTextWatcher();
                addTextChangedListener(textWatcher);
            }
        } else {
            // Clears only the web-URL bit and keeps any other link kinds in the mask.
            setAutoLinkMask(getAutoLinkMask() & ~Linkify.WEB_URLS);
            if (textWatcher != null) {
                removeTextChangedListener(textWatcher);
                textWatcher = null;
            }
        }
    }

    public void setUnderlined() {
        // setFlags replaces every paint flag, so the underline flag is added to the current ones
        // to keep antialiasing and similar flags set earlier.
        getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public String[] getUrlsStr() {
        URLSpan[] spans = getUrls();
        if (spans == null || spans.length == 0) {
            // Returns an empty array rather than null when there are no URL spans.
            return new String[0];
        }
        String[] strs = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            strs[i] = spans[i].getURL();
        }
        return strs;
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        Logger.log("onTextContextMenuItem:" + id);
        return super.onTextContextMenuItem(id);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exceptions are caught only in these modes; false then reports the event as not consumed.
        if (isTextSelectable() || getMovementMethod() != null || isLongClickable()) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        if (getMovementMethod() != null && isLongClickable()) {
            try {
                return super.performLongClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return super.performLongClick();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        Typeface typeface = getCustomTypeface(context);
        // Reapplies the custom font because the appearance style may have replaced the typeface.
        if (typeface != null && !typeface.equals(getTypeface())) {
            setTypeface(getCustomTypeface(context));
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        // A null typeface is ignored, so the current one stays in place.
        if (tf != null) {
            super.setTypeface(tf);
            // A typeface measuring under 5 pixels tall is treated as unusable, and the default is
            // used instead.
            if (getTpyeFaceHeight() < 5) {
                super.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Turns antialiasing on before applying a non-normal style, and substitutes DEFAULT for a
        // null typeface.
        if (style != Typeface.NORMAL && !getPaint().isAntiAlias()) {
            getPaint().setAntiAlias(true);
        }
        super.setTypeface(tf == null ? Typeface.DEFAULT : tf, style);
    }

    /**
     * Colours its range with the given colour, underlines it, and forwards clicks to the listener;
     * a null listener makes clicks do nothing.
     */
    private static class ListenerSpan extends ClickableSpan {

        private View.OnClickListener listener;
        private int color;

        public ListenerSpan(View.OnClickListener listener, @ColorInt int textcolor) {
            this.listener = listener;
            this.color = textcolor;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    @SuppressLint("ParcelCreator")
    private static class LinkSpan extends URLSpan {

        public LinkSpan(String url) {
            super(url);
        }
        @Override
        public void onClick(View widget) {
            // A non-null tag on the view cancels this one click: the tag is cleared and no page
            // opens, so the next tap opens the URL.
            if (widget.getTag() != null) {
                widget.setTag(null);
                return;
            }
            WebActivity.open(AppManager.getInstance().getCurrentContext(), getURL(), "");
        }


    }
}
