/*
 * InputFilter that replaces each inserted chunk with StringUtils.normalize of its text. When the
 * input is Spanned, it copies the original spans onto the normalized string so that styling
 * survives.
 */
package me.jaldavan.widget.filter;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ErrorLogger;

public class NormalizeFilter implements InputFilter {

    /**
     * @param source : 新输入的字符串
     * @param start  : 新输入的字符串起始下标，一般为0
     * @param end    : 新输入的字符串终点下标，一般为source长度
     * @param dest   ： 输入之前EditText中的内容
     * @param dstart ：EditText内容上的插入点，亦即新输入的字符串在EditText中欲插入的位置起始下标，一般为当前插入点的位置值
     * @param dend   ：EditText内容上的插入点，亦即新输入的字符串在EditText中欲插入的位置终点下标，一般为当前插入点的位置值
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // Returning null accepts empty input unchanged, which lets deletions through.
        if (source == null || source.length() == 0) {
            return null;
        }
        // Normalizing works on the plain string, so spans are lost here and restored only by the
        // copy below.
        String normalize = StringUtils.normalize(source.toString());
        if (source instanceof Spanned) {
            Spanned sp = (Spanned) source;
            Spannable spanned = new SpannableString(normalize);
            try {
                TextUtils.copySpansFrom(sp, start, end, null, spanned, 0);
                return spanned;
            } catch (Exception e) {
                e.printStackTrace();

                ErrorLogger.reportException(e);
            }
            // If the span copy throws, the error is logged and reported, and the original source
            // is inserted without normalizing.
            return sp;
        }
        return normalize;
    }
}
