/*
 * InputFilter that limits the measured length of an EditText's content to maxLength. It measures
 * with EmojiLengthUtils rather than by char count, trims or rejects input that would not fit, and
 * reports the length after the edit to an optional ChangeListener.
 */
package me.jaldavan.widget.filter;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import me.jaldavan.util.EmojiLengthUtils;
import me.jaldavan.util.EmojiLengthUtils.LengthResult;

public class LengthLimitFilter implements InputFilter {

    private final int maxLength;
    private ChangeListener listener;

    public LengthLimitFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    public LengthLimitFilter setOnChangeListener(ChangeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        try {
            long currtmilliseconds = System.currentTimeMillis();

            // 判断要删除的字符串长度
            float exclude = dend - dstart;
            if (exclude > 0) {
                exclude = EmojiLengthUtils.measureLength(dest.subSequence(dstart, dend), Integer.MAX_VALUE).length;
            }

            // 判断剩余空位
            LengthResult result = EmojiLengthUtils.measureLength(dest.toString(), maxLength);
            // Room left after the edit, counting the replaced range as freed: with maxLength 10, a
            // current length of 8 and a replaced range measuring 2, remain is 10 - 8 + 2 = 4.
            float remain = maxLength - result.length + exclude;

            // 判断能插入的部分字符
            LengthResult subResult = null;
            if (remain > 0 && source != null) {
                // The float room is cast to int here, so a remain of 1.5 is passed as a limit of
                // 1.
                subResult = EmojiLengthUtils.measureLength(source, (int) (remain));
            }

            // 当前输入字符串
            String inputString;
            // When there is no room or source is null, the insertion becomes an empty string and
            // the unchanged length is reported.
            if (subResult == null) {
                inputString = "";
                if (listener != null) {
                    listener.onChange(result.length - exclude);
                }
            } else if (subResult.length + result.length - exclude > maxLength) {
                inputString = subResult.text;
                if (listener != null) {
                    listener.onChange(maxLength);
                }
            } else {
                inputString = source.toString();
                if (listener != null) {
                    listener.onChange(subResult.length + result.length - exclude);
                }
            }

            if (source instanceof Spanned) {
                Spanned sp = (Spanned) source;
                Spannable spanned = new SpannableString(inputString);
                // The span range is cut to the length of the possibly trimmed text, so spans are
                // never copied past its end.
                TextUtils.copySpansFrom(sp, start, Math.min(end, start + inputString.length()), null, spanned, 0);
                return spanned;
            } else {
                return inputString;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any exception the source is returned whole, so the input is accepted with no length
        // check.
        return source;
    }

    /**
     * Receives the measured content length after the edit, or maxLength when the input was
     * trimmed.
     */
    public interface ChangeListener {
        void onChange(float length);
    }
}
