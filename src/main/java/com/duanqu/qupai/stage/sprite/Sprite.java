/*
 * Base sprite: each subclass fixes its kind through the constructor, while width and height stay
 * mutable.
 */
package com.duanqu.qupai.stage.sprite;

public abstract class Sprite {

    public enum Kind{
        BITMAP,TEXT_BOX,TEXT_LINE,
    }

    public final Kind kind;
    public int width;
    public int height;

    protected Sprite(Kind kind) {
        this.kind = kind;
    }
}
