/*
 * Turns emoji characters in text into inline bitmap spans, using a table read once from the
 * asset-style file "emoji/emoji.res" when the singleton is built. Text is scanned with a fixed
 * regex, and each match's first code point is turned into lowercase hex and looked up in emojiMap.
 * Only matches found in the table get a CenteredImageSpan. Their bitmaps come from a shared
 * byte-limited LRU cache keyed by code and pixel size. The same table backs getEmojis for pickers
 * and containsEmoji for checks.
 */
package me.jaldavan.widget.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.emoticon.model.EmojiBean;
import me.jaldavan.widget.font.CenteredImageSpan;

public class EmojiManager {

    public static EmojiManager instance;

    /**
     * Matches a single char from a fixed set of ranges, so a match is only a candidate: spans are
     * set and containsEmoji returns true only when the match's hex code is also a key in emojiMap.
     */
    private static final Pattern emojiPattern = Pattern.compile("[\\u203c\\u2049\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");

    /**
     * Shared by all instances and bounded at 4 MiB of bitmap bytes, since sizeOf charges each
     * entry its getByteCount rather than counting entries. The cache is a raw LruCache, so sizeOf
     * receives Object arguments and casts them.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache(1024 * 1024 * 4) {

        protected int bitmapSize(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return bitmapSize((String) key, (Bitmap) value);
        }
    };

    public static Matcher matcher(CharSequence cs) {
        return emojiPattern.matcher(cs);
    }

    /**
     * Only the context passed on the first call is used to load the table; later calls return the
     * existing instance and ignore their argument.
     */
    public static EmojiManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (ThreadUtils.class) {
                if (instance == null) {
                    instance = new EmojiManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keys must be written exactly as Integer.toHexString produces them, lowercase and without
     * leading zeros, e.g. code point 0x203C is looked up as "203c".
     */
    private final ArrayMap<String, EmojiBean> emojiMap = new ArrayMap();

    /**
     * Keeps every parsed row in file order, so a code listed twice appears twice here, while
     * emojiMap keeps only the later row.
     */
    private List<EmojiBean> emojis = new ArrayList<>();

    private EmojiManager(Context context) {
        context = DensityUtils.getAppContext(context);
        loadEmojis(context);
    }

    /**
     * Returns without a span when the hex is not in the table or the bitmap cannot be decoded, so
     * such characters stay plain text.
     */
    private void setEmojiSpan(Context context, Spannable spannable, String hex, int size, int imageStart, int imageEnd) {
        EmojiBean emojiBean = emojiMap.get(hex);
        if (emojiBean == null) {
            return;
        }
        Bitmap bitmap = loadBitmap(context, emojiBean, size);
        if (bitmap == null) {
            return;
        }
        spannable.setSpan(new CenteredImageSpan(context, bitmap), imageStart, imageEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Each line is "name|code"; lines starting with "#" are skipped, and a null result from
     * readLines leaves the table empty.
     */
    private void loadEmojis(Context context) {
        List<String> lines = FileUtils.readLines(context, "emoji/emoji.res");
        if (lines == null) {
            return;
        }
        // A malformed line, such as one without "|", throws here and stops parsing; rows read
        // before it stay loaded and later rows are lost.
        try {
            for (String string : lines) {
                if (string.startsWith("#")) continue;
                String[] group = string.split("\\|");
                String name = group[0];
                String code = group[1];
                EmojiBean emojiBean = new EmojiBean(name, code);
                emojiMap.put(code, emojiBean);
                emojis.add(emojiBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap loadBitmap(Context context, EmojiBean emojiBean, int size) {
        // A size of 0 falls back to 10dp converted to pixels.
        if (size == 0) {
            size = DensityUtils.dpToPx(context, 10.0F);
        }
        // Keys combine code and pixel size, e.g. "203c_30", so the same emoji at two sizes is
        // cached twice.
        Bitmap bitmap = bitmapCache.get(emojiBean.getCode() + "_" + size);
        if (bitmap == null) {
            bitmap = BitmapUtils.decodeAssetBitmap(context, "emoji/" + emojiBean.getFileName(), size, size);
            // Only successful decodes are cached, so a missing asset is tried again on every call.
            if (bitmap != null) {
                bitmapCache.put(emojiBean.getCode() + "_" + size, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A SpannableString source is changed in place and returned as is; any other CharSequence is
     * copied first, so the caller's object is not touched.
     */
    public Spannable toSpannable(Context context, CharSequence source, int size) {
        Matcher matcher = EmojiManager.matcher(source);
        Spannable spannable;
        if (source instanceof SpannableString) {
            spannable = (SpannableString) source;
        } else {
            spannable = new SpannableString(source);
        }
        while (matcher.find()) {
            int code = Character.codePointAt(matcher.group(), 0);
            String emoji = Integer.toHexString(code);
            // Images are drawn at 1.5 times the given size, e.g. 20 gives 30 px.
            setEmojiSpan(context, spannable, emoji, (int) (size * 1.5), matcher.start(), matcher.end());
        }
        return spannable;
    }

    public String codePointToString(int num) {
        if (Character.charCount(num) == 1) {
            return String.valueOf((char) num);
        } else {
            return new String(Character.toChars(num));
        }
    }

    /**
     * Up to four hex digits become one char directly; longer values go through codePointToString,
     * which returns a surrogate pair for code points above the 16-bit range.
     */
    public String hexToString(String text) {
        if (text.length() <= 4) {
            int num = Integer.valueOf(text, 16);
            return Character.toString((char) num);
        } else {
            return codePointToString(Integer.valueOf(text, 16));
        }
    }

    public List<EmojiBean> getEmojis() {
        return emojis;
    }

    /**
     * Applies emoji spans to the editor's text, starting at the given offset.
     */
    public void applyEmojiSpans(EditText editText, String text, int start, int size) {
        // The match runs on the text from start onward, so match offsets are shifted by start to
        // address the editor's full text; text must therefore match editText's current content for
        // the spans to land on the right characters.
        Matcher matcher = EmojiManager.matcher(text.substring(start, text.length()));
        while (matcher.find()) {
            int code = Character.codePointAt(matcher.group(), 0);
            String emoji = Integer.toHexString(code);
            setEmojiSpan(editText.getContext(), editText.getText(), emoji, (int) (size * 1.5),
                    start + matcher.start(), start + matcher.end());
        }
    }

    /**
     * Null gives false, and text whose regex matches are all missing from the table also gives
     * false.
     */
    public boolean containsEmoji(CharSequence text) {
        if (text == null) {
            return false;
        }
        Matcher matcher = emojiPattern.matcher(text);
        while (matcher.find()) {
            int code = Character.codePointAt(matcher.group(), 0);
            String emoji = Integer.toHexString(code);
            EmojiBean emojiBean = emojiMap.get(emoji);
            if (emojiBean != null) {
                return true;
            }
        }
        return false;
    }
}
