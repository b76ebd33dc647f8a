/*
 * Text sprite whose kind is fixed to TEXT_BOX; it adds no fields.
 */
package com.duanqu.qupai.stage.sprite;

public final class TextBoxSprite extends TextSprite {

    public TextBoxSprite() {
        super(Kind.TEXT_BOX);
    }

}
