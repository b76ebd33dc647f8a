/*
 * Re-applies emoticon image spans after each text change: it strips CenteredImageSpan instances
 * from the change position to the end of the text, then has the shared EmojiManager lay new spans
 * over the text from that position at the cached font size.
 */
package me.jaldavan.widget.filter;

import android.text.Spannable;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.CenteredImageSpan;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.EmoticonEditText;

public class EmoticonWatcher implements EmoticonEditText.EmoticonTextWatcher {

    private int fontSize = -1;
    private EmojiManager emoticonHelper;

    private void removeEmoticonSpans(Spannable text, int start, int lengthAfter) {
        if (start == lengthAfter) {
            return;
        }
        CenteredImageSpan[] oldSpans = text.getSpans(start, lengthAfter, CenteredImageSpan.class);
        for (CenteredImageSpan oldSpan : oldSpans) {
            text.removeSpan(oldSpan);
        }
    }

    @Override
    public void onTextChanged2(EditText et, CharSequence s, int start, int before, int count) {
        Spannable text = et.getText();
        removeEmoticonSpans(text, start, s.toString().length());

        if (emoticonHelper == null) {
            emoticonHelper = EmojiManager.getInstance(et.getContext().getApplicationContext());
        }
        // The size is taken from the first call's text size and reused afterwards, so later text
        // size changes are not picked up.
        fontSize = fontSize == -1 ? DensityUtils.pxToSp(et.getTextSize()) : fontSize;
        emoticonHelper.applyEmojiSpans(et, s.toString(), start, fontSize);
    }
}
