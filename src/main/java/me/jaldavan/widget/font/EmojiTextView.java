/*
 * TextView that turns emoji in its text into image spans sized by an XML attribute, with the text
 * size as the default. Every setText call goes through EmojiManager. Text that contains emoji is
 * converted to a Spannable, optionally ellipsized first when maxWidth is positive; other text
 * passes through unchanged.
 */
package me.jaldavan.widget.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.emoticon.EmojiManager;

public class EmojiTextView extends TextView {

    private int emojiSize;
    private int maxWidth;
    private EmojiManager emoticonHelper;

    /**
     * Does not call readAttributes, so emojiSize stays 0 for views built this way.
     */
    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        // Uses the theme's default text view style attribute.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Without attributes, the size is the scaled text size. Otherwise the first styleable
     * attribute is used, with the same scaled text size as its default.
     */
    private void readAttributes(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            emojiSize = DensityUtils.scale(getContext(), getTextSize());
        } else {
            TypedArray typed = getContext().obtainStyledAttributes(attrs,
                    AppAttrs.Styleable.EmojiTextView);
            try {
                emojiSize = (int) typed.getDimension(
                        0,
                        DensityUtils.scale(getContext(), getTextSize()));
            } finally {
                typed.recycle();
            }
        }

        // Re-applies the current text so that spans created before emojiSize was known are rebuilt
        // with the final size.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Obtained lazily because the superclass constructor can call setText before this
        // subclass's fields are set up.
        if (emoticonHelper == null) {
            emoticonHelper = EmojiManager.getInstance(getContext().getApplicationContext());
        }

        if (text != null && emoticonHelper.containsEmoji(text)) {
            // Ellipsizing only happens when maxWidth is above 0, and it is done before span
            // conversion so that the cut is measured on plain text.
            CharSequence finalText = maxWidth > 0 ? TextUtils.ellipsize(text, getPaint(), maxWidth, TextUtils.TruncateAt.END) : text;
            super.setText(emoticonHelper.toSpannable(getContext(),
                    finalText, emojiSize), type);
        } else {
            super.setText(text, type);
        }
    }
}
