/*
 * InputFilter that passes each inserted chunk through StringUtils.convertHalfWidth and keeps the
 * spans of styled input when it can.
 */
package me.jaldavan.widget.filter;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ErrorLogger;

public class HalfWidthFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // Returning null tells Android to accept the input as is, so deletions pass through
        // untouched.
        if (source == null || source.length() == 0) {
            return null;
        }
        CharSequence backup = StringUtils.convertHalfWidth(source);
        if (source instanceof Spanned) {
            Spanned sp = (Spanned) source;
            Spannable spanned = new SpannableString(backup);
            try {
                TextUtils.copySpansFrom(sp, start, end, null, spanned, 0);
                return spanned;
            } catch (Exception e) {
                e.printStackTrace();

                ErrorLogger.reportException(e);
            }
            // If copying spans fails, the error is logged and reported, and the original source is
            // inserted without conversion.
            return sp;
        }
        return backup;
    }
}
