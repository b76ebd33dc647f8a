/*
 * Text fields shared by the text-box and text-line sprites; the kind still comes from the concrete
 * subclass.
 */
package com.duanqu.qupai.stage.sprite;

import android.text.Layout;

public abstract class TextSprite extends Sprite {
    public String fontFamily;
    public String text;
    public int textColor;
    public int textStrokeColor;
    public Layout.Alignment textAlignment;

    protected TextSprite(Kind kind){
        super(kind);
    }
}
