/*
 * Text sprite whose kind is fixed to TEXT_LINE; it adds no fields.
 */
package com.duanqu.qupai.stage.sprite;

public final class TextLineSprite extends TextSprite {

    public TextLineSprite(){
        super(Kind.TEXT_LINE);
    }

}
