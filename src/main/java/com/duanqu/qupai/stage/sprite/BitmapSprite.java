/*
 * Bitmap-kind sprite that adds a source string and a round flag.
 */
package com.duanqu.qupai.stage.sprite;

public final class BitmapSprite extends Sprite {
    public String src;
    public boolean round;

    public BitmapSprite(){
        super(Kind.BITMAP);
    }
}
