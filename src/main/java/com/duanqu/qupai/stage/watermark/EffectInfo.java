/*
 * Data for one effect's content, either a picture or styled text. isImage is true whenever picture
 * is non-null, whatever the text fields hold.
 */
package com.duanqu.qupai.stage.watermark;

public class EffectInfo {

    public String  picture;
    public boolean round;
    public String  text;
    public String  textFont;
    public long    textColor;
    public int     textWidth;
    public int     textHeight;
    public int     textSize;
    public int     textAlign;
    public String  animation;
    public String  freeze;
    public String  serverParam;

    public boolean isImage(){
        return picture != null;
    }

}
