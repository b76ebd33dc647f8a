/*
 * Loads an emoji table from an asset file, one "fileName|hexCode" per line, into a map keyed by
 * hex code and an ordered list. Text is scanned with EMOJI_RANGE, and each match's first code
 * point, as lowercase hex, is looked up in the map. A hit is drawn as an image span whose bitmap
 * is loaded at the requested size and kept in a shared LRU cache. getEmojiForCode goes the other
 * way, turning a hex code into the characters to insert.
 */
package me.jaldavan.view.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.view.font.VerticalImageSpan;

public class EmojiManager {

    /**
     * Created lazily by getInstance; the first context passed is the one used to read the table.
     */
    public static EmojiManager instance = null;

    public static final Pattern EMOJI_RANGE = Pattern.compile("["
            + "\\u203c\\u2049\\u20a0-\\u32ff" /* Emoji kit */
            + "\\ud83c\\udc00-\\ud83d\\udeff" /* Emoji */
            + "\\udbb9\\udce5-\\udbb9\\udcee" /* Android */
            + "]");


    public static Matcher getMatcher(CharSequence matchStr) {
        return EMOJI_RANGE.matcher(matchStr);
    }

    private final Map<String, Emoji> mEmojiMap;
    private List<Emoji> mEmojiList;

    /**
     * 缓存
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bitmap size in bytes: a 64x64 ARGB_8888 bitmap gives 256 * 64 = 16384, so about 320
            // of them fit.
            return value.getRowBytes() * value.getHeight();
        }
    };

    private EmojiManager(Context context) {
        mEmojiMap = new HashMap<>();
        mEmojiList = new ArrayList<>();
        parseData(context);
    }

    public static EmojiManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new EmojiManager(context);
        }
        return instance;
    }

    /**
     * Lines starting with # are skipped. The pipe is escaped because split takes a regex. A line
     * without one throws outside the loop, so later lines are not loaded, while earlier ones stay.
     * A repeated code keeps the last entry in the map but both in the list.
     */
    private void parseData(Context context) {
        List<String> data = IOUtils.getAssetsLineString(context, "emoji/emoji.res");
        if (data != null) {
            try {
                for (String line : data) {
                    if (!line.startsWith("#")) {
                        String[] arrTemp = line.split("\\|");
                        String fileName = arrTemp[0];
                        String code = arrTemp[1];
                        Emoji emojiBean = new Emoji(fileName, code);
                        mEmojiMap.put(code, emojiBean);
                        mEmojiList.add(emojiBean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<Emoji> getEmojiList() {
        return mEmojiList;
    }

    /**
     * 输入框中，输入表情替换
     *
     * @param editText
     * @param text
     * @param start
     * @param emojiSize
     */

    public void emojiDisplayForEditText(EditText editText, String text, int start, int emojiSize) {
        // Matching runs on the tail from start, so offsets are shifted back by start: a match at
        // 2..4 with start 5 spans 7..9 in the editable.
        Matcher m = getMatcher(text.substring(start, text.length()));
        while (m.find()) {
            // Integer.toHexString gives lowercase without leading zeros, e.g. 0x1F600 becomes
            // "1f600", so table codes must be written the same way to match.
            String emojiHex = Integer.toHexString(Character.codePointAt(m.group(), 0));
            emojiDisplay(editText.getContext(), editText.getText(), emojiHex, emojiSize, start + m.start(), start + m.end());
        }
    }

    /**
     * 文本展示，表情替换为图片
     *
     * @param textView
     * @param text
     * @param emojiSize
     */
    public void emojiDisplayForTextView(TextView textView, String text, int emojiSize) {
        textView.setText(getExpressionString(textView.getContext(), text, emojiSize));
    }

    public Spannable getExpressionString(Context context, String source, int emojiSize) {
        Matcher m = getMatcher(source);
        SpannableString spannableString = new SpannableString(source);

        while (m.find()) {
            String emojiHex = Integer.toHexString(Character.codePointAt(m.group(), 0));
            emojiDisplay(context, spannableString, emojiHex, emojiSize, m.start(), m.end());
        }
        return spannableString;
    }

    private void emojiDisplay(Context context, Spannable spannable, String emojiHex, int fontSize, int start, int end) {
        // Unknown codes and failed bitmap loads leave the text unchanged; otherwise the span
        // covers the characters, which stay in the text but are drawn as the image.
        Emoji emoji = mEmojiMap.get(emojiHex);
        if (emoji != null) {
            Bitmap assertBitmap = getFaceBitmap(context, emoji, fontSize);
            if (assertBitmap != null) {
                VerticalImageSpan imageSpan = new VerticalImageSpan(context, assertBitmap);
                spannable.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public String getEmojiForCode(String code) {
        // Up to four hex digits become one char; longer codes are parsed and passed to the int
        // overload. A non-hex code throws NumberFormatException.
        return code.length() <= 4 ? Character.toString((char) Integer.valueOf(code, 16).intValue()) : getEmojiForCode(Integer.valueOf(code, 16).intValue());
    }

    public String getEmojiForCode(int codePoint) {
        // A code point above the 16-bit range needs two chars, a surrogate pair built by toChars.
        return Character.charCount(codePoint) == 1 ? String.valueOf((char) codePoint) : new String(Character.toChars(codePoint));
    }

    public Bitmap getFaceBitmap(Context context, Emoji emojiBean, int faceSize) {
        // The key includes the size, so one emoji at two sizes is cached twice; a failed load is
        // not cached and is retried on the next call.
        Bitmap bitmap = bitmapCache.get(emojiBean.getCode() + "_" + faceSize);
        if (bitmap == null) {
            bitmap = BitmapUtils.getAssertBitmap(context, "emoji/" + emojiBean.getFileName(), faceSize, faceSize);
            if (bitmap != null) {
                bitmapCache.put(emojiBean.getCode() + "_" + faceSize, bitmap);
            }
        }
        return bitmap;
    }
}
