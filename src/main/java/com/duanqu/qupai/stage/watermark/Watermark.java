/*
 * Holds the watermark picture's width and height, set together by setPictureSize and read back by
 * the getters.
 */
package com.duanqu.qupai.stage.watermark;

/**
 * 水印,控制水印的位置以及图片的大小.
 */
public class Watermark {
    public static final String TAG = "Watermark";
    private int _PictureWidth;
    private int _PictureHeight;
    /**
     * Corner codes and margins are declared here, but no method in this class reads them.
     */
    public static final int RIGHTTOP = 1;
    public static final int RIGHTBOTTOM = 2;
    public static final int MarginWidth = 14;
    public static final int MarginHeight = 14;

    public void setPictureSize(int width, int height) {
        _PictureWidth = width;
        _PictureHeight = height;
    }

    public int getPictureWidth() {
        return _PictureWidth;
    }

    public int getPictureHeight() {
        return _PictureHeight;
    }

}
