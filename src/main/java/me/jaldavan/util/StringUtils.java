/*
 * Static helpers for text, times and image URLs, with no mutable shared state: the only static
 * fields are compiled patterns and the match-uid prefix. formatTime and formatChatTime pick a
 * pattern by comparing the timestamp with the current time through the private calendar checks.
 * The is* checks run fixed regexes through match. The image URL builders pass the URL through
 * withSize first and then withQuality. That order matters because withSize leaves any URL that
 * already holds a "?" unchanged. The remaining methods convert, mask, parse or label strings on
 * their own.
 */
package me.jaldavan.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jaldavan.App;

import org.json.JSONObject;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class StringUtils {

    public static final Pattern EMOJI_RANGE = Pattern.compile("[\\u203c\\u2049\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]");

    public static final Pattern ENTER_RANGE = Pattern.compile("\\r|\\n");

    /**
     * Puts content on the system clipboard as one plain-text item with no label, using the
     * application context, so it needs no Activity.
     */
    public static void copyToClipBoard(String content) {
        ClipboardManager cbm = (ClipboardManager) App.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = new ClipData(null, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(content));
        cbm.setPrimaryClip(clip);
    }

    /**
     * Counts above 9 collapse to an ellipsis so the badge stays one character wide. Zero and
     * negative counts are shown as their digits.
     */
    public static String formatNoticeUnreadCount(int count) {
        return count > 9 ? "…" : count + "";
    }

    /**
     * format is a DecimalFormat pattern. For example, 3.5f with "0.00" gives "3.50".
     */
    public static String formatMoney(float num, String format) {
        DecimalFormat decimalFormat = new DecimalFormat(format);
        return decimalFormat.format(num);
    }

    public static String formatMoney(float num) {
        return formatMoney(num, "0.00");
    }

    /**
     * SimpleDateFormat here uses the default locale and time zone, so the same timestamp can print
     * differently on other devices.
     */
    public static String formatTime(long time, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Date(time));
    }

    /**
     * The branches are tried in order: today gives "H:mm", yesterday gives the literal "昨天",
     * earlier within six days gives the weekday name, this year gives month and day, and anything
     * else gives the full date. Non-ASCII characters are not pattern letters, so SimpleDateFormat
     * copies them into the output unchanged. A future timestamp fails the week check and falls to
     * one of the date forms.
     */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar curCalendar = Calendar.getInstance();
        return isSameDay(calendar, curCalendar) ? formatTime(time, "H:mm") : isPreDay(calendar, curCalendar) ? formatTime(time, "昨天") : isWithinAWeek(calendar, curCalendar) ? formatTime(time, "E") : isSameYear(calendar, curCalendar) ? formatTime(time, "M月dd日") : formatTime(time, "yyyy年M月dd日");
    }

    /**
     * Uses the same ladder as formatTime(long), but every branch except today also appends "H:mm",
     * so chat lines always show the clock time.
     */
    public static String formatChatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar curCalendar = Calendar.getInstance();
        return isSameDay(calendar, curCalendar) ? formatTime(time, "H:mm") : isPreDay(calendar, curCalendar) ? formatTime(time, "昨天 H:mm") : isWithinAWeek(calendar, curCalendar) ? formatTime(time, "E H:mm") : isSameYear(calendar, curCalendar) ? formatTime(time, "M月dd日 H:mm") : formatTime(time, "yyyy年M月dd日 H:mm");
    }

    /**
     * Compares calendar fields rather than millisecond distance. Two times one minute apart across
     * midnight are therefore different days.
     */
    private static boolean isSameDay(Calendar time, Calendar dest) {
        boolean isSameYear = time.get(YEAR) == dest.get(YEAR);
        boolean isSameMonth = time.get(MONTH) == dest.get(MONTH);
        boolean isSameDay = time.get(DAY_OF_MONTH) == dest.get(DAY_OF_MONTH);
        return isSameYear && isSameMonth && isSameDay;
    }

    private static boolean isSameYear(Calendar time, Calendar dest) {
        return time.get(YEAR) == dest.get(YEAR);
    }

    /**
     * Works on a copy so the caller's calendar is not moved. Adding one day lets Calendar handle
     * month and year rollover: for example, 31 Dec plus one day is 1 Jan, which matches a dest of
     * 1 Jan.
     */
    private static boolean isPreDay(Calendar time, Calendar dest) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.getTimeInMillis());
        calendar.add(DAY_OF_MONTH, 1);
        return isSameDay(calendar, dest);
    }

    /**
     * Only past times count. destCalendar takes dest's date, while its time of day comes from
     * getInstance(). The limit is 518,400,000 ms, which is six days and still fits in an int.
     */
    private static boolean isWithinAWeek(Calendar time, Calendar dest) {
        if (time.before(dest)) {
            Calendar destCalendar = Calendar.getInstance();
            destCalendar.set(dest.get(YEAR), dest.get(MONTH), dest.get(DAY_OF_MONTH));
            return Math.abs(time.getTimeInMillis() - destCalendar.getTimeInMillis()) < (1000 * 60 * 60 * 24 * 6);
        }
        return false;
    }

    /**
     * Checks only the form, 17 digits followed by a digit or x/X. No check digit is computed.
     */
    public static boolean isID(String id) {
        String regex = "[0-9]{17}[0-9xX]{1}";
        return match(regex, id);
    }

    /**
     * Accepts 6 to 16 characters of any kind except whitespace.
     */
    public static boolean isPassword(String str) {
        return match("[\\S]{6,16}", str);
    }

    /**
     * In CN mode the number must have 11 digits, start with 1 and have 3, 4, 5, 7 or 8 as its
     * second digit. Otherwise any 6 to 12 digits pass.
     */
    public static boolean isPhone(String str, boolean isCN) {
        String regex = "^[1]{1}[34578]{1}[0-9]{9}$";
        if (!isCN)
            regex = "[0-9]{6,12}";
        return match(regex, str);
    }

    public static boolean isAuthCode(String str) {
        // Taken together, the three groups require exactly four digits.
        String regex = "^[0-9]{1}[0-9]{2}[0-9]{1}$";
        return match(regex, str);
    }
    /**
     * Uses matches(), so the whole string must fit the regex, not just part of it.
     */
    private static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * sig starts at 1 and flips on each negative byte, but it resets to 1 on a zero byte. It
     * therefore ends at -1 when an odd number of negative bytes follow the last zero byte in the
     * range, and then the last byte is dropped. For example, {0x41, -60} with length 2 decodes
     * only the first byte. When length exceeds the array, the result is "".
     */
    public static String getStringFromByteArray(byte[] array, int length, String charsetName) {
        String str = "";
        if (length <= array.length) {
            int sig = 1;
            for (int i = 0; i < length; i++) {
                sig = array[i] * sig >= 0 ? 1 : -1;
            }
            try {
                str = new String(array, 0, sig < 0 ? length - 1 : length, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Reads the whole stream in 512-byte chunks and decodes it with the platform default charset.
     * Any read, decode or JSON error is printed and gives null, so callers must check for null.
     */
    public static JSONObject parseJsonFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] sBuffer = new byte[512];
            int readBytes;
            while ((readBytes = inputStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, readBytes);
            }
            inputStream.close();
            content.close();
            String jsonStr = new String(content.toByteArray());
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null becomes "". ASCII and ideographic spaces are stripped from both ends first, then CR and
     * LF. A space that only appears at an end after a newline is removed stays: "\n a " becomes "
     * a". Tabs are not touched.
     */
    public static String trim(String str) {
        if (str == null) {
            str = "";
        }
        while (str.startsWith(" ") || str.startsWith("　")) {
            str = str.substring(1, str.length());
        }
        while (str.endsWith(" ") || str.endsWith("　")) {
            str = str.substring(0, str.length() - 1);
        }
        while (str.startsWith("\n") || str.startsWith("\r")) {
            str = str.substring(1, str.length());
        }
        while (str.endsWith("\n") || str.endsWith("\r")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Because trim never returns null, null, "" and whitespace-only strings are all empty here.
     */
    public static boolean isEmpty(String str) {
        str = StringUtils.trim(str);
        return (str == null || str.length() <= 0);
    }

    /**
     * Paths longer than 220 characters are rebuilt from their first 100 and last 130 characters.
     * Shorter paths and null come back unchanged.
     */
    public static String modifyLongFileName(String filePath) {
        if (filePath != null && filePath.length() > 220) {
            filePath = filePath.substring(0, 100) + filePath.substring(filePath.length() - 130, filePath.length());
        }
        return filePath;
    }

    public static boolean isWebUrl(String url) {
        boolean result = false;
        if (url != null) {
            String str = url.toLowerCase();
            if ((str.startsWith("http://")) || str.startsWith("https://"))
                result = true;
        }
        return result;
    }

    /**
     * Blank input becomes null. Non-web URLs and URLs that already contain "?quality=91" are
     * returned unchanged, so calling this twice does not add the size twice.
     */
    public static String getDownloadImageUrl(String url, int size) {
        if (StringUtils.isEmpty(url)) {
            url = null;
        } else {
            if (StringUtils.isWebUrl(url) && (!url.contains("?quality=91"))) {
                // A query the URL already has is kept after the quality one.
                int query = url.indexOf('?');
                StringBuffer returnBuffer = new StringBuffer(query < 0 ? url : url.substring(0, query));
                // This is the last dot before any query, which may sit in the host when the path
                // has no extension. The "=WxH" text goes in before it, e.g. "a.jpg" with size 200
                // becomes "a=200x200.jpg?quality=91".
                int index = returnBuffer.lastIndexOf(".");
                if (size > 0 && index >= 0) {
                    returnBuffer.insert(index, "=" + size + "x" + size);
                }
                returnBuffer.append("?quality=91");
                if (query >= 0) {
                    returnBuffer.append('&').append(url.substring(query + 1));
                }
                url = returnBuffer.toString();
            }
        }
        return url;
    }

    /**
     * Removes every CR and LF anywhere in the string, unlike trim, which only strips them at the
     * ends.
     */
    public static String filterEnter(String source) {
        return ENTER_RANGE.matcher(source).replaceAll("");
    }

    /**
     * The prefix of compound uids used for match chats ("MC_" + uid).
     */
    private static final String MATCH_UID_PREFIX = "MC_";

    public static boolean isMatchUid(String uid) {
        return uid != null && uid.startsWith(MATCH_UID_PREFIX);
    }

    /**
     * Match partners stay anonymous, so a match uid is an anonymous one.
     */
    public static boolean isAnonymousUid(String uid) {
        return isMatchUid(uid);
    }

    public static boolean isSpecialUid(String uid) {
        return isMatchUid(uid);
    }

    /**
     * The plain uid: a match uid without its "MC_" prefix, any other uid as it is.
     */
    public static String normalize(String uid) {
        return isMatchUid(uid) ? uid.substring(MATCH_UID_PREFIX.length()) : uid;
    }

    public static boolean isDigits(String str) {
        return str != null && str.length() > 0 && str.matches("[0-9]+");
    }

    /**
     * GIF downloads go through a file of their own before they enter the image cache.
     */
    public static boolean isBridgeUrl(String url) {
        if (url == null) {
            return false;
        }
        String path = url.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return isWebUrl(url) && path.endsWith(".gif");
    }

    /**
     * The extension of a url or path including its dot (".gif"), or defaultValue when it has
     * none.
     */
    public static String getExtension(String url, String defaultValue) {
        if (url == null) {
            return defaultValue;
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash && dot < path.length() - 1 ? path.substring(dot) : defaultValue;
    }

    /**
     * Each part goes through StringBuilder.append(Object), so a null part becomes "null".
     */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    // ---- image urls: the size goes in as "=WxH" before the extension, the quality as a query ----

    private static String withQuality(String url, int quality) {
        if (!isWebUrl(url) || url.contains("?quality=")) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "quality=" + quality;
    }

    private static String withSize(String url, int width, int height) {
        if (!isWebUrl(url) || width <= 0 || height <= 0 || url.contains("?")) {
            return url;
        }
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        String size = "=" + width + "x" + height;
        return dot > slash ? url.substring(0, dot) + size + url.substring(dot) : url + size;
    }

    public static String buildDefaultUrl(String url, int quality) {
        return withQuality(url, quality);
    }

    /**
     * The url for an image scaled to width x height. With keepRatio (very long images) the image
     * is not resized, so its own aspect ratio is kept.
     */
    public static String buildSizedUrl(String url, int width, int height, int quality, boolean keepRatio) {
        if (keepRatio) {
            return buildDefaultUrl(url, quality);
        }
        return withQuality(withSize(url, width, height), quality);
    }

    /**
     * The url for an image shown width x height inside a row of rowWidth x rowHeight.
     */
    public static String buildRowUrl(String url, int width, int height, int rowWidth, int rowHeight, int quality) {
        // A positive row size caps each side: width 800 in a row 600 wide asks for 600. A zero or
        // negative row size leaves that side as given.
        int w = rowWidth > 0 ? Math.min(width, rowWidth) : width;
        int h = rowHeight > 0 ? Math.min(height, rowHeight) : height;
        return withQuality(withSize(url, w, h), quality);
    }

    /**
     * A thumbnail whose longer side is size, keeping the image's width x height ratio.
     */
    public static String buildThumbUrl(String url, int size, int imageWidth, int imageHeight, int quality) {
        // The longer side gets size, and the shorter side is scaled with integer division: size
        // 300 and a 1200 x 600 image give 300 x 150. Math.max(1, …) keeps the short side positive
        // so withSize still applies. Without both image sides, the thumbnail is size x size.
        int w = size;
        int h = size;
        if (imageWidth > 0 && imageHeight > 0) {
            if (imageWidth >= imageHeight) {
                h = Math.max(1, size * imageHeight / imageWidth);
            } else {
                w = Math.max(1, size * imageWidth / imageHeight);
            }
        }
        return withQuality(withSize(url, w, h), quality);
    }

    public static String buildImageUrl(String url, int size, int imageWidth, int imageHeight, int quality) {
        return buildThumbUrl(url, size, imageWidth, imageHeight, quality);
    }

    public static String getThumbUrl(String url, int size, int imageWidth, int imageHeight, int quality) {
        return buildThumbUrl(url, size, imageWidth, imageHeight, quality);
    }

    public static String buildThumbnailUrl(String url, int width, int height, int quality) {
        return withQuality(withSize(url, width, height), quality);
    }

    // ---- text ----

    /**
     * Full-width letters, digits and signs (and the ideographic space) become their half-width
     * forms.
     */
    public static CharSequence convertHalfWidth(CharSequence source) {
        // Shifting U+FF01–U+FF5E down by 0xFEE0 lands on U+0021–U+007E, so 'Ａ' (U+FF21) becomes
        // 'A' (U+0041). All other characters pass through unchanged.
        StringBuilder sb = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\u3000') {
                c = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static CharSequence transliterate(String id, CharSequence source) {
        // ICU Transliterator only exists from API 24. Older systems get the text back unchanged,
        // with no error.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return source;
        }
        return android.icu.text.Transliterator.getInstance(id).transliterate(source.toString());
    }

    /**
     * Traditional Chinese characters become simplified ones (Android 7.0 and later).
     */
    public static CharSequence simplify(CharSequence source) {
        return transliterate("Hant-Hans", source);
    }

    /**
     * Simplified Chinese characters become traditional ones (Android 7.0 and later).
     */
    public static CharSequence toTraditional(CharSequence source) {
        return transliterate("Hans-Hant", source);
    }

    /**
     * Decodes numeric character references such as "&#20320;" or "&#x4F60;".
     */
    public static String unescapeHtml(String source) {
        if (source == null) {
            return null;
        }
        // An empty first group means decimal and an "x" or "X" means hex. "&#65;" and "&#x41;"
        // both give "A".
        Matcher matcher = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);").matcher(source);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            try {
                int code = matcher.group(1).isEmpty() ? Integer.parseInt(matcher.group(2))
                        : Integer.parseInt(matcher.group(2), 16);
                replacement = new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                // NumberFormatException is a subclass of IllegalArgumentException. Out-of-range
                // values, invalid code points and hex digits without an "x" therefore keep the
                // reference text as it was.
                replacement = matcher.group();
            }
            // quoteReplacement keeps a "$" or "\" in the decoded text from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * "13812345678" becomes "138****5678"; numbers of 7 digits or fewer are returned as they are.
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() <= 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * 0 gives "A", 1 "B" and so on.
     */
    public static String toLetter(int index) {
        // There is no range check. The offset is simply added to 'A', so 25 gives "Z".
        return String.valueOf((char) ('A' + index));
    }

    public static String getIndexLabel(int index) {
        return toLetter(index);
    }

    /**
     * Notice types 0 to 3 map to fixed action phrases; any other type gives "" so the label is
     * simply left empty.
     */
    public static String getNoticeActionText(int type) {
        switch (type) {
            case 0:
                return "评论了你的帖子";
            case 1:
                return "回复了你的评论";
            case 2:
                return "赞了你的帖子";
            case 3:
                return "赞了你的评论";
            default:
                return "";
        }
    }

    // ---- numbers, sizes, times ----

    public static String formatSize(long bytes) {
        // The unit steps at each power of 1024 and one decimal place is kept: 1536 gives "1.5KB"
        // and 1023 gives "1023B".
        if (bytes < 1024) {
            return bytes + "B";
        }
        DecimalFormat format = new DecimalFormat("0.0");
        if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024f) + "KB";
        }
        if (bytes < 1024L * 1024 * 1024) {
            return format.format(bytes / (1024f * 1024)) + "MB";
        }
        return format.format(bytes / (1024f * 1024 * 1024)) + "GB";
    }

    /**
     * Formats a remaining time with hours, minutes and seconds; a null format gives "00h00m00s".
     */
    public static String formatCountDown(long millis, String format) {
        // Negative times show as zero. 3,725,000 ms is 3725 s, which gives "01h02m05s". A custom
        // format must take three long arguments: hours, minutes and seconds.
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.getDefault(), format == null ? "%02dh%02dm%02ds" : format,
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String formatCountdown(long millis, String format) {
        return formatCountDown(millis, format);
    }

    /**
     * "今天" or "昨天" for those days, otherwise year, month and day joined by "--", e.g.
     * "2024--5月--08".
     */
    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        if (isSameDay(calendar, now)) {
            return "今天";
        }
        if (isPreDay(calendar, now)) {
            return "昨天";
        }
        return formatTime(time, "yyyy--M月--dd");
    }

    /**
     * The voice length in milliseconds carried by a voice url or path: its "duration" query
     * parameter, or a "_<millis>" suffix before the extension. 0 when it carries none.
     */
    public static long parseVoiceDuration(String voice) {
        // The query parameter wins over the file-name suffix: "a.amr?duration=3000" gives 3000 and
        // "voice_4500.amr" gives 4500.
        if (voice == null) {
            return 0;
        }
        Matcher query = Pattern.compile("[?&]duration=([0-9]+)").matcher(voice);
        if (query.find()) {
            return Long.parseLong(query.group(1));
        }
        Matcher suffix = Pattern.compile("_([0-9]+)\\.[A-Za-z0-9]+$").matcher(voice);
        if (suffix.find()) {
            return Long.parseLong(suffix.group(1));
        }
        return 0;
    }

    public static long parseDuration(String voice) {
        return parseVoiceDuration(voice);
    }
}
