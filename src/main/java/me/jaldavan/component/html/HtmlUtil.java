/*
 * Turns an HTML string into styled text, passing unrecognized tags to StyleTagHandler; null gives
 * empty text.
 */
package me.jaldavan.component.html;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

public class HtmlUtil {
    public static Spanned toSpanned(String str) {
        if (str == null) {
            return new SpannableString("");
        }
        return Html.fromHtml(str, null, new StyleTagHandler());
    }
}
