/*
 * InputFilter that passes each inserted chunk through StringUtils.simplify and carries over the
 * spans of Spanned input onto the result.
 */
package me.jaldavan.widget.filter;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ErrorLogger;

public class SimplifyFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // Null tells Android to keep the input as given, so empty input such as a deletion is not
        // touched.
        if (source == null || source.length() == 0) {
            return null;
        }
        CharSequence backup = StringUtils.simplify(source);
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
            // When the span copy throws, the exception is reported and the source goes in without
            // simplifying.
            return sp;
        }
        return backup;
    }
}
