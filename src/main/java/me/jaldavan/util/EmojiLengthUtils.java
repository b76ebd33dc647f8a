/*
 * Measures how long a string looks on screen and returns a copy cut to a limit. A narrow character
 * counts 0.5, and a wide character or a whole emoji sequence counts 1. measureLength first has
 * splitCodePoints break the text into CharGroups, joining surrogate pairs. It then walks those
 * groups, using isEmojiCodePoint and isWideCodePoint to classify each one and folding joined,
 * variant and modifier groups into a single emoji. After each symbol it calls truncateToLimit,
 * which fixes the cut point the first time the running length goes past the limit.
 */
package me.jaldavan.util;

import java.util.ArrayList;
import java.util.List;

public class EmojiLengthUtils {

    /**
     * 用于描述单个unicode符号的结构
     */
    private static class CharGroup {
        /**
         * 原始 unicode 数值
         * codePoint >= 0x10000 是超高位平面字符
         */
        int codePoint;

        /**
         * char,如果是超高位平面字符,则由两个char组成, UTF-16 编码
         */
        char[] chars;

        CharGroup(int codePoint, char[] chars) {
            this.codePoint = codePoint;
            this.chars = chars;
        }
    }

    /**
     * 把两个 char 转换成一个 unicode code point
     */
    private static int toCodePoint(char hi, char lo) {
        // Expects hi to be a high surrogate and lo a low surrogate; splitCodePoints checks both
        // before calling, so other inputs never reach here.
        return (hi << 10) + lo - 56613888;
    }

    /**
     * 方便的处理并封装这种带代理对的字符串
     */
    private static List<CharGroup> splitCodePoints(CharSequence text) {
        final int length = text.length();
        int index = 0;

        List<CharGroup> charGroups = new ArrayList<>();
        while (index < length) {
            char c = text.charAt(index++);
            // A high surrogate at the end of the text, or one without a low surrogate after it,
            // becomes a one-char group whose codePoint is the surrogate value itself. So no char
            // is dropped, and appending every group's chars rebuilds the input exactly.
            if (isHighSurrogate(c) && index < length) {
                char c2 = text.charAt(index);
                if (isLowSurrogate(c2)) {
                    index += 1;
                    charGroups.add(new CharGroup(toCodePoint(c, c2), new char[]{c, c2}));
                } else {
                    // 主码位,代码点, code point
                    charGroups.add(new CharGroup(c, new char[]{c}));
                }
            } else {
                charGroups.add(new CharGroup(c, new char[]{c}));
            }
        }
        return charGroups;
    }

    private static boolean isHighSurrogate(final char c) {
        // 高半区
        return '\uD800' <= c && c < '\uDC00';
    }

    private static boolean isLowSurrogate(final char c) {
        // 低半区
        return '\uDC00' <= c && c < '\uE000';
    }

    private static boolean isEmojiCodePoint(final int codePoint) {
        return codePoint >= 0x1f004 && codePoint <= 0x1f9ff
                || codePoint >= 0x2122 && codePoint <= 0x3299
                || codePoint == 0x00a9
                || codePoint == 0x00ae
                || codePoint == 0x203c
                || codePoint == 0x2049
                || codePoint == 0x0023;
    }

    private static boolean isWideCodePoint(final int codePoint) {
        // Unicode 中, 双宽字符有:
        // 1.东亚文字 (所谓东亚文字，包括汉字[中／日／韩／台]、日文平假名、日文片假名、
        //    韩文音符以及彝族音节等，其中也包含属于很早期汉字的越南文「字喃」和契丹文字等)
        // 2.0x2190 以上的符号
        return codePoint >= 0x2190 && codePoint <= 0x2bff
                || codePoint >= 0x2e80 && codePoint <= 0x9fe0
                || codePoint >= 0xa500 && codePoint <= 0xa61f
                || codePoint >= 0xa840 && codePoint <= 0xa87f
                || codePoint >= 0xf900 && codePoint <= 0xfaff
                || codePoint >= 0xff00 && codePoint <= 0xffef
                || codePoint >= 0x20000 && codePoint <= 0x2ffff;
    }

    public static class LengthResult {
        public float length;
        public String text;

        @Override
        public String toString() {
            return "LengthResult{" +
                    "length=" + length +
                    ", result='" + text + '\'' +
                    '}';
        }
    }

    /**
     * Returns the full measured length of the whole text, even when the text is cut. Example with
     * limit 1 and "abc": a gives 0.5, b gives 1.0 (not over), c gives 1.5. The text is cut to
     * "ab", but length is 1.5.
     */
    public static LengthResult measureLength(CharSequence text, int limit) {
        boolean hasEmoji;
        final List<CharGroup> charGroups = splitCodePoints(text);
        final int count = charGroups.size();
        List<CharGroup> charGroupsLimit = null; //限制字数
        float length = 0;
        int i = 0;
        while (i < count) {
            // 当前符号的起始下标, 用于截断
            final int groupStart = i;
            // i may move forward inside the emoji branch to swallow extra groups. groupStart keeps
            // the symbol's first index so that a cut never splits a sequence.
            int codePoint = charGroups.get(i).codePoint;
            hasEmoji = false;

            if (isEmojiCodePoint(codePoint)) {
                // 国旗
                if (codePoint >= 0x1f1e6 && codePoint <= 0x1f1ff) {
                    // A flag is two regional-indicator groups. This step plus the i += 1 at the
                    // end of the loop consumes both, and they count as one unit.
                    i += 1;
                    length += 1;
                    hasEmoji = true;
                } else {
                    hasEmoji = true;

                    // 非国旗单个emoji字符
                    // 有些emoji表情是由 ZWJ 零宽连接符(U+200D)连接多个emoji组成
                    while (true) {
                        // A zero-width joiner and the group after it are skipped together. So man,
                        // ZWJ, woman counts 1 and stands as one symbol for truncation.
                        if (i + 1 < count && charGroups.get(i + 1).codePoint == 0x200d) {
                            // skip codePoint == 0x200d
                            i += 2;
                            continue;
                        }
                        if (i + 1 >= count) {
                            break;
                        }
                        int next = charGroups.get(i + 1).codePoint;
                        // 变体选择符或肤色修饰符
                        if (next != 0xfe0f && next != 0xfe0e && (next < 0x1f3fb || next > 0x1f3ff)) {
                            break;
                        }
                        i += 1;
                    }
                    length += 1;
                }
            }

            // 非emoji字符按宽度计数
            if (!hasEmoji) {
                if (!isWideCodePoint(codePoint)) {
                    length += 0.5;
                } else {
                    length += 1;
                }
            }

            // Runs after the symbol's length is added, so the symbol that first pushes past the
            // limit is left out of the cut text.
            charGroupsLimit = truncateToLimit(limit, charGroups, charGroupsLimit, length, groupStart);
            i += 1;
        }

        // A null here means the limit was never exceeded, so the full text is rebuilt unchanged.
        if (charGroupsLimit == null) {
            charGroupsLimit = charGroups;
        }

        LengthResult result = new LengthResult();
        result.length = length;
        StringBuilder builder = new StringBuilder();
        for (CharGroup chars : charGroupsLimit) {
            builder.append(chars.chars);
        }
        result.text = builder.toString();


        return result;
    }

    /**
     * 超过指定长度, 设置 charGroupsLimit
     *
     * @param limit        限制
     * @param charGroups   全部字符
     * @param charsLimit   限制字符
     * @param currentLength 当前长度
     * @param i            全部字符下标
     * @return 截断后的字符, 未超出时为 charsLimit
     */
    private static List<CharGroup> truncateToLimit(int limit, List<CharGroup> charGroups, List<CharGroup> charsLimit, float currentLength, int i) {
        // Only the first overflow takes effect, because a non-null charsLimit is passed through
        // unchanged. An overflow on the symbol at index 0 is ignored. Example with limit 0 and
        // "ab": a overflows at index 0 and is ignored; b overflows at index 1, giving "a". The
        // returned list is a subList view over charGroups.
        if (currentLength > limit && charsLimit == null && i > 0) {
            return charGroups.subList(0, i);
        }
        return charsLimit;
    }


}
