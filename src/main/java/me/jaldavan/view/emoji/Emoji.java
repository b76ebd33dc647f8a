/*
 * Pairs an emoji image's asset file name with the hex code point string EmojiManager uses as its
 * key.
 */
package me.jaldavan.view.emoji;

public class Emoji {
    private String fileName;
    private String code;

    public Emoji(String fileName, String flag) {
        this.fileName = fileName;
        this.code = flag;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCode() {
        return code;
    }
}
